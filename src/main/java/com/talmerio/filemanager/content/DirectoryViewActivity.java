/*
 * Shows a browsable listing of a folder tree that the caller passes as a content URI in the
 * launching Intent. Tapping a folder lists it, and tapping a file opens it in a FileViewDialog.
 * Each listing is loaded on a background thread, and only the UI thread swaps in the new array. On
 * success it also updates the current directory, which is held in currentUri and parentFile. When
 * the user returns to a directory, its scroll position is restored from scrollMap. Back steps up
 * toward the root and closes the activity at the root.
 */
package com.talmerio.filemanager.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmerio.android_util.MimeTypeUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.view.LayerDialog;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.DirectoryView;
import com.talmerio.filemanager.R;
import com.talmerio.filemanager.adapter.FileItemAdapter;
import com.talmerio.filemanager.file.FileViewDialog;
import com.talmerio.filemanager.util.FileInfo;
import com.talmerio.filemanager.util.FileWrapper;

import java.text.DateFormat;
import java.util.HashMap;

public class DirectoryViewActivity extends DarkModeActivity {

    private FileItemAdapter fileItemAdapter;
    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;
    private TextView txtRecHolder;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The listing currently on screen, which the adapter reads by position. It is replaced only on
     * the UI thread after a load succeeds, so a failed load leaves the old entries visible.
     */
    private FileInfo[] files;
    private LayerDialog layerDialog;

    private boolean onlyFiles;

    private Uri currentUri;
    /**
     * The directory being shown when it is not the root, and null while the root is shown; back()
     * climbs from it through getParent().
     */
    private FileInfo parentFile;
    private FileWrapper root;

    /**
     * Maps a directory URI string to the last fully visible row recorded when that directory was
     * left, so returning to it restores the position.
     */
    private HashMap<String, Integer> scrollMap;

    private FileViewDialog fileViewDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dir_view_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        fileItemAdapter = new FileItemAdapter(this);
        scrollMap = new HashMap<>();

        layerDialog = new LayerDialog(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        files = new FileInfo[0];

        // A delete or rename inside the viewer changes the current directory, so both callbacks
        // reload it.
        fileViewDialog = new FileViewDialog(DirectoryViewActivity.this, new FileViewDialog.Callback() {

            @Override
            public void onDelete(FileWrapper file) {
                refresh();
            }

            @Override
            public void onRename(FileWrapper file) {
                refresh();
            }

        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {

            @Override
            public int getItemCount() {

                if(files != null) {

                    return files.length;

                } else {

                    return 0;

                }

            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder holder, int position) {

                final FileInfo file= files[position];

                holder.txtName.setText(file.getName());

                String date= DateFormat.getDateTimeInstance().format(file.lastModified());
                holder.txtDate.setText(date);

                if(file.isFile()) {

                    holder.txtSize.setText(Util.bytesToString(file.length(), false));

                    //Choose icon according to file type
                    String type= file.getType();
                    // MimeTypeUtil checks are given an empty string when the type is unknown,
                    // which falls through to the generic file glyph.
                    if(type == null) type= "";

                    // Checked in order and the first match wins, so a type is tested as image
                    // before video, audio, text and application.
                    if(MimeTypeUtil.isImage(type)) {

                        holder.txtIcon.setText(R.string.ds_glyph_image);

                    } else if(MimeTypeUtil.isVideo(type)) {

                        holder.txtIcon.setText(R.string.ds_glyph_video);

                    } else if(MimeTypeUtil.isAudio(type)) {

                        holder.txtIcon.setText(R.string.ds_glyph_audio);

                    } else if(MimeTypeUtil.isText(type)) {

                        holder.txtIcon.setText(R.string.ds_glyph_text);

                    } else if(MimeTypeUtil.isApplication(type)) {

                        holder.txtIcon.setText(R.string.ds_glyph_application);

                    } else {

                        holder.txtIcon.setText(R.string.ds_glyph_file);

                    }

                } else {

                    //Directory
                    holder.txtSize.setText(getString(R.string.ds_directory));

                    //Folder icon
                    holder.txtIcon.setText(R.string.ds_glyph_folder);

                }

                // The listener captures this row's FileInfo, so a recycled holder gets a fresh
                // listener on every bind.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(file.isFile()) {

                            //View file
                            fileViewDialog.show(file.getUri());

                        } else {

                            //Browse directory
                            browse(file);

                        }

                    }

                });

            }
            
        });

        fileItemAdapter.setOn(recFiles, true);
        // The cast requires the RecyclerView's layout manager, read after setOn, to be a
        // LinearLayoutManager; scroll saving and restoring depend on it.
        recLayoutManager= (LinearLayoutManager)recFiles.getLayoutManager();

        swipeRefresh.setColorSchemeColors(getThemeColor(this, "colorPrimary"));

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                refresh();

            }

        });



        Intent intent= getIntent();

        String title= intent.getStringExtra(DirectoryView.EXTRA_TITLE);

        if(title != null) setTitle(title);

        onlyFiles= intent.getBooleanExtra(DirectoryView.EXTRA_ONLY_FILES, false);


        final Uri dataUri= intent.getData();

        // Only content-scheme URIs create a root, so a missing URI or any other scheme leaves root
        // null and the activity finishes below.
        if(intent.getData() != null) {

            if(dataUri != null && dataUri.getScheme() != null && dataUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

                root= new FileWrapper(getApplicationContext(), intent.getData());

            }

        }

        if(root != null && root.canRead()) {

            browseRoot();

        } else {

            finish();

        }

    }



    /**
     * Looks up the attribute by name in the app package and resolves it through the current theme;
     * if no such attribute resolves, the TypedValue keeps its default data of 0.
     */
    private int getThemeColor(Context context, String colorName) {

        int resId= context.getResources().getIdentifier(colorName, "attr", context.getPackageName());

        TypedValue typedValue= new TypedValue();

        context.getTheme().resolveAttribute(resId, typedValue, true);

        return typedValue.data;
    }

    /**
     * Loads a listing off the UI thread, with root choosing between the tree root and parentFile.
     * If root is requested without a root, or a subfolder is requested with a null parentFile, no
     * listing is produced and the error path runs.
     */
    private void browseProcess(final FileInfo parentFile, final boolean root) {

        // The spinner and overlay stay up, and the list stays hidden, until the scroll restore on
        // success or the error branch dismisses them.
        swipeRefresh.setRefreshing(true);
        layerDialog.show();
        recFiles.setVisibility(View.INVISIBLE);

        Thread thread= new Thread() {

            @Override
            public void run() {

                Exception error= null;

                FileInfo[] files= null;


                if(root && DirectoryViewActivity.this.root != null) {

                    try {

                        files= FileInfo.listFiles(DirectoryViewActivity.this, DirectoryViewActivity.this.root.getUri(), onlyFiles);

                    } catch(Exception e) {

                        error= e;

                    }

                } else if(!root && parentFile != null) {

                    //Not root, also parent file is available

                    try {

                        files= parentFile.listFiles(DirectoryViewActivity.this, onlyFiles);

                    } catch(Exception e) {

                        error= e;

                    }

                }


                if(files != null) {

                    //Success

                    final FileInfo[] listing= files;


                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            DirectoryViewActivity.this.files= listing;


                            // Saves the outgoing directory's scroll before currentUri moves. For
                            // example, leaving A at row 12 stores A=12; when A is listed again, 12
                            // is read back and the entry removed. A refresh stores and restores
                            // the same key, which keeps the position.
                            if(currentUri != null) scrollMap.put(currentUri.toString(), getCurrentScroll());

                            if(root) {

                                DirectoryViewActivity.this.parentFile= null;
                                currentUri= DirectoryViewActivity.this.root.getUri();

                            } else {

                                DirectoryViewActivity.this.parentFile= parentFile;
                                currentUri= parentFile.getUri();

                            }


                            fileItemAdapter.notifyDataSetChanged();

                            if(DirectoryViewActivity.this.files.length > 0) {

                                txtRecHolder.setVisibility(View.GONE);

                            } else {

                                txtRecHolder.setVisibility(View.VISIBLE);

                            }


                            // Posting runs the restore after the RecyclerView has taken the new
                            // data, so scrollToPosition acts on the new rows.
                            recFiles.post(new Runnable() {

                                @Override
                                public void run() {

                                    Integer scroll= scrollMap.get(currentUri.toString());

                                    if(scroll != null) {

                                        scrollMap.remove(currentUri.toString());

                                        recLayoutManager.scrollToPosition(scroll);

                                    }

                                    recFiles.setVisibility(View.VISIBLE);
                                    layerDialog.dismiss();
                                    swipeRefresh.setRefreshing(false);

                                }
                            });

                        }

                    });

                    return;

                }

                // Neither files nor currentUri was touched on failure, so unhiding the list shows
                // the previous directory again.
                Toasted.showText(DirectoryViewActivity.this, getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);

                // The previous listing stays current, so it is shown again.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        recFiles.setVisibility(View.VISIBLE);
                        layerDialog.dismiss();
                        swipeRefresh.setRefreshing(false);

                    }

                });

            }

        };

        thread.start();

    }

    private void refresh() {
        
        // A null currentUri means nothing has loaded yet, so refresh falls back to listing the
        // root.
        if(currentUri == null || currentUri.equals(root.getUri())){
            
            browseRoot();
            
        } else {
            
            browse(parentFile);
            
        }
        
    }

    private void browse(final FileInfo parentFile) {

        browseProcess(parentFile, false);

    }

    private void browseRoot() {

        browseProcess(null, true);

    }

    /**
     * From the root, back closes the activity; from a top-level folder, whose parent is null, it
     * lists the root; otherwise it lists the parent of parentFile.
     */
    private void back() {

        if(currentUri == null || currentUri.equals(root.getUri())){

            //Close activity if current=root
            finish();

        } else if(parentFile.getParent() == null) {

            //Browse root
            browseRoot();

        } else {

            //Browse parent
            browse(parentFile.getParent());

        }

    }



    //Override for going back

    @Override
    public void onBackPressed() {

        back();

    }

    @Override
    public boolean onSupportNavigateUp() {

        back();

        // Navigation is handled entirely by back(), which returns false without calling the
        // default up behaviour.
        return false;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The viewer dialog is rebuilt for the new configuration only while it is open.
        if(fileViewDialog.isShowing()) {

            fileViewDialog.recreate();

        }

    }



    /**
     * The stored value is the last row that is fully on screen, so a restore brings that row back
     * into view rather than reproducing the exact pixel offset.
     */
    private int getCurrentScroll() {

        return recLayoutManager.findLastCompletelyVisibleItemPosition();

    }

}
