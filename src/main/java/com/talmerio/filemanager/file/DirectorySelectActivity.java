/*
 * Lets the user pick a directory on local storage and returns it as a file URI with RESULT_OK.
 * Browsing starts at a file-scheme directory from the Intent or, failing that, at a list of
 * storage roots. That list is stood in for by the storagesFile marker. Each move runs browse(),
 * which lists the directory off the UI thread and, on success, makes it currentFile. It then
 * enables or disables the Select button and the new-directory menu item, and restores any saved
 * scroll. The Select button and the menu act on whatever currentFile is at that moment.
 */
package com.talmerio.filemanager.file;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmerio.android_util.FileStorageManager;
import com.talmerio.android_util.FileUtil;
import com.talmerio.android_util.MimeTypeUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.ViewUtil;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.view.LayerDialog;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.R;
import com.talmerio.filemanager.adapter.FileItemAdapter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DirectorySelectActivity extends DarkModeActivity {

    private FileItemAdapter fileItemAdapter;
    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;
    private TextView txtRecHolder;
    private SwipeRefreshLayout swipeRefresh;
    private Button btnSelect;

    private MenuItem menuNewDir;

    /**
     * Rows shown by the adapter; at the storage list this is the storages array itself.
     */
    private File[] files;

    private LayerDialog layerDialog;

    private HashMap<String, Integer> scrollMap;

    private File currentFile;
    private File initDir;
    /**
     * Storage roots in the order FileStorageManager reports them; position 0 is labelled as
     * internal memory and the rest as SD cards.
     */
    private File[] storages;

    /**
     * A marker File compared with equals to mean the storage list is shown; getFiles answers it
     * with storages and never reads it from disk.
     */
    private File storagesFile;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dir_select_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnSelect = findViewById(R.id.btnSelect);

        fileItemAdapter = new FileItemAdapter(this);

        layerDialog = new LayerDialog(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        files = new File[0];

        scrollMap = new HashMap<>();


        storagesFile = new File("*storages*");


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        List<File> availFiles= new ArrayList<>();

        String[] availFilesPaths= FileStorageManager.getStoragePaths(this);

        for(String path : availFilesPaths) {

            availFiles.add(new File(path));

        }

        storages= availFiles.toArray(new File[0]);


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

                final File file= files[position];

                // At the storage list the rows are labelled by position, not by file name.
                if(currentFile.equals(storagesFile)) {

                    holder.txtSize.setText(R.string.ds_storage);
                    holder.txtDate.setText("");

                    if(position == 0) {

                        holder.txtIcon.setText(R.string.ds_glyph_internal_storage);
                        holder.txtName.setText(R.string.ds_internal_memory);

                    }

                    if(position > 0) {

                        holder.txtIcon.setText(R.string.ds_glyph_sd_card);

                        // With at most two storages there is one card, so it gets the plain label.
                        // With three, positions 1 and 2 become the SD card label followed by 1 and
                        // 2.
                        if(storages.length <= 2) {

                            holder.txtName.setText(R.string.ds_sd_card);

                        } else {

                            holder.txtName.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.ds_sd_card), position));

                        }

                    }

                } else {

                    holder.txtName.setText(file.getName());

                    String date= DateFormat.getDateTimeInstance().format(file.lastModified());
                    holder.txtDate.setText(date);

                    //Choose icon according to file type

                    if(file.isFile()) {

                        holder.txtSize.setText(Util.bytesToString(file.length(), false));

                        String extension= FileUtil.getFileExtension(file.getName());
                        // The MIME type is guessed from the file-name extension through
                        // MimeTypeMap, and a null result becomes an empty string so the checks
                        // below fall through to the generic file glyph.
                        String type= MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(extension);

                        if(type == null) type= "";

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

                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Only directories react to taps; files are listed for context but cannot
                        // be chosen.
                        if(file.isDirectory()) {

                            //Browse directory
                            browse(file);

                        }

                    }

                });

            }

        });

        btnSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Return current path
                Intent intent= new Intent();
                // Select is disabled while the storage list is shown, so the marker is not
                // returned by this button.
                intent.setData(Uri.fromFile(currentFile));
                setResult(RESULT_OK, intent);

                finish();

            }

        });

        fileItemAdapter.setOn(recFiles, true);

        recLayoutManager= (LinearLayoutManager)recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                refresh();

            }

        });



        Intent intent= getIntent();

        final Uri dataUri= intent.getData();

        if(intent.getData() != null) {

            // Only a file-scheme URI with a path sets the start directory; anything else starts at
            // the storage list.
            if(dataUri != null && dataUri.getScheme() != null && dataUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {

                if(dataUri.getPath() != null) {

                    initDir= new File(dataUri.getPath());

                }

            }

        }

        if(initDir == null) {

            browse(storagesFile);

        } else {

            browse(initDir);

        }

    }



    /**
     * From the storage list, or before anything has loaded, back closes the activity. From a
     * storage root it returns to the storage list, and otherwise it goes to the parent directory.
     */
    private void back() {

        if(currentFile == null || currentFile.equals(storagesFile)) {

            //Close activity if current=storages
            finish();

        } else if(isStorageFile(currentFile)) {

            //Browse storage
            browse(storagesFile);

        } else {

            //Browse parent
            browse(currentFile.getParentFile());

        }

    }

    /**
     * Loads a directory on a background thread and, only on success, makes it currentFile; a null
     * file or an unreadable directory goes to the error branch and keeps the previous state.
     */
    private void browse(final File file) {

        swipeRefresh.setRefreshing(true);
        layerDialog.show();
        recFiles.setVisibility(View.INVISIBLE);

        Thread thread= new Thread() {

            @Override
            public void run() {

                File[] files= null;

                if(file != null) files= getFiles(file);

                if(files != null) {

                    final File[] listing= files;


                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            DirectorySelectActivity.this.files= listing;


                            // The outgoing directory's position is saved under its absolute path
                            // before currentFile changes, and the post below reads and removes it
                            // on return.
                            if(currentFile != null) scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());

                            currentFile= file;

                            fileItemAdapter.notifyDataSetChanged();

                            if(DirectorySelectActivity.this.files.length > 0) {

                                txtRecHolder.setVisibility(View.GONE);

                            } else {

                                txtRecHolder.setVisibility(View.VISIBLE);

                            }

                            // The storage list is not a real directory, so neither selecting it
                            // nor creating a folder in it is allowed.
                            if(currentFile.equals(storagesFile)) {

                                btnSelect.setEnabled(false);

                                // The menu can be created after this runs, so both this code and
                                // onCreateOptionsMenu set the item's state.
                                if(menuNewDir != null) menuNewDir.setEnabled(false);

                            } else {

                                btnSelect.setEnabled(true);

                                if(menuNewDir != null) menuNewDir.setEnabled(true);

                            }


                            recFiles.post(new Runnable() {

                                @Override
                                public void run() {

                                    Integer scroll= scrollMap.get(currentFile.getAbsolutePath());

                                    if(scroll != null) {

                                        scrollMap.remove(currentFile.getAbsolutePath());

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

                // currentFile and files are left unchanged, so showing the list again redisplays
                // the last good directory.
                Toasted.showText(DirectorySelectActivity.this, getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);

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

        // Reloads currentFile; if nothing has loaded yet, it is null and the load fails.
        browse(currentFile);

    }



    //Override for going back

    @Override
    public void onBackPressed() {

        back();

    }

    @Override
    public boolean onSupportNavigateUp() {

        back();

        return false;

    }



    /**
     * Returns the sorted children of dir, or the storage roots for the marker. listFiles yields
     * null when dir is not a readable directory, and that null is passed on so browse reports an
     * error.
     */
    private File[] getFiles(File dir) {

        if(dir.equals(storagesFile)) {

            //Storages
            return storages;

        }

        File[] files= dir.listFiles();

        if(files != null) {

            List<File> fileList= new ArrayList<>(Arrays.asList(files));

            Collections.sort(fileList, FileUtil.fileComparator());

            return fileList.toArray(new File[0]);

        }

        return null;

    }

    /**
     * File.equals compares path strings, so a storage root matches only when currentFile was built
     * with the same path text as in storages.
     */
    private boolean isStorageFile(File file) {

        for(File storage : storages) {

            //Compare files
            if(storage.equals(file)) {

                return true;

            }

        }

        return false;

    }

    private int getCurrentScroll() {

        return recLayoutManager.findLastCompletelyVisibleItemPosition();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.file_dir_select_menu, menu);

        menuNewDir= menu.findItem(R.id.actionNewDir);

        //Current directory may not be loaded yet
        if(currentFile == null || currentFile.equals(storagesFile)) {

            menuNewDir.setEnabled(false);

        } else {

            menuNewDir.setEnabled(true);

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.actionNewDir) {

            final EditText editText= new EditText(DirectorySelectActivity.this);
            editText.setSingleLine(true);

            AlertDialog.Builder builder= new AlertDialog.Builder(DirectorySelectActivity.this);
            builder.setTitle(R.string.ds_new_directory).setMessage(R.string.ds_enter_dir_name).setView(editText).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Surrounding whitespace is trimmed, so a name of only spaces counts as empty
                    // and is rejected.
                    String name= editText.getText().toString().trim();

                    if(name.equals("")) {

                        //Invalid name
                        Toasted.showText(getApplicationContext(), getString(R.string.ds_invalid_name), Toast.LENGTH_SHORT);

                    } else {

                        File newFile= new File(currentFile, name);

                        // mkdir creates a single directory inside currentFile and returns false if
                        // it already exists or cannot be made, so both cases show the same error.
                        if(newFile.mkdir()) {

                            //Directory created successfully
                            refresh();

                        } else {

                            //An error occurred
                            Toasted.showText(getApplicationContext(), getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);

                        }

                    }

                }

            }).setNegativeButton(android.R.string.no, null).show();

            //Add margins to EditText
            ViewUtil.setMargins(editText, ViewUtil.dpToPix(DirectorySelectActivity.this, 20), 0, ViewUtil.dpToPix(DirectorySelectActivity.this, 20), 0);

        }

        // The default handling runs for every item, including after the new-directory dialog has
        // been opened.
        return super.onOptionsItemSelected(item);

    }

}
