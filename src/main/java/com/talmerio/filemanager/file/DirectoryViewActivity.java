/*
 * Shows a browsable listing of one directory tree and lets the user open files in a FileViewDialog
 * or move into folders. The tree starts at a file-scheme URI taken from the launching intent.
 * Every navigation goes through browse, which lists a directory on a background thread and then,
 * on the UI thread, swaps the shared files array and currentFile that the adapter reads. Back and
 * up both climb to the parent until the starting root is reached, then finish. The position of
 * each directory left behind is kept in scrollMap by path and restored once on return.
 */
package com.talmerio.filemanager.file;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmerio.android_util.FileUtil;
import com.talmerio.android_util.MimeTypeUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.view.LayerDialog;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.DirectoryView;
import com.talmerio.filemanager.R;
import com.talmerio.filemanager.adapter.FileItemAdapter;
import com.talmerio.filemanager.util.FileWrapper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class DirectoryViewActivity extends DarkModeActivity {
    /**
     * Directory now on screen; it stays null until the first listing succeeds, and refresh lists
     * it again.
     */
    private File currentFile;
    /**
     * Set only from a file-scheme data URI; back() finishes when currentFile equals it, so
     * navigation never climbs above it.
     */
    private File root;

    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;
    private TextView txtRecHolder;
    private FileItemAdapter fileItemAdapter;

    private FileViewDialog fileViewDialog;

    /**
     * Listing bound by the adapter; it is replaced only on the UI thread inside browse, right
     * before notifyDataSetChanged.
     */
    private File[] files;

    /**
     * Maps an absolute directory path to the last fully visible row when that directory was left;
     * each entry is removed once it has been restored.
     */
    private HashMap<String, Integer> scrollMap;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * When true, getFiles drops every directory, so the user cannot go below the root.
     */
    private boolean onlyFiles;

    private LayerDialog layerDialog;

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

        // Empty until the first listing arrives, so the adapter counts zero rows at first.
        files = new File[0];

        // A delete or rename made in the dialog lists the current directory again so the rows
        // match the disk.
        fileViewDialog = new FileViewDialog(this, new FileViewDialog.Callback() {
            @Override
            public void onDelete(FileWrapper fileWrapper) {
                refresh();
            }

            @Override
            public void onRename(FileWrapper fileWrapper) {
                refresh();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                if (files != null) {
                    return files.length;
                } else {
                    return 0;
                }
            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder viewHolder, int position) {
                // position indexes the array as it was at the last notifyDataSetChanged; this is
                // why the array is only swapped together with that call.
                File file = files[position];
                viewHolder.txtName.setText(file.getName());
                DateFormat df = DateFormat.getDateTimeInstance();
                String d = df.format(file.lastModified());
                viewHolder.txtDate.setText(d);
                if (file.isFile()) {
                    viewHolder.txtSize.setText(Util.bytesToString(file.length(), false));
                    // An extension with no known MIME type gives null, which becomes "" so that
                    // none of the type checks match and the generic file glyph is used.
                    String type = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FileUtil.getFileExtension(file.getName()));
                    if (type == null) type = "";

                    if (MimeTypeUtil.isImage(type)) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_image);
                    } else if (MimeTypeUtil.isVideo(type)) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_video);
                    } else if (MimeTypeUtil.isAudio(type)) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_audio);
                    } else if (MimeTypeUtil.isText(type)) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_text);
                    } else if (MimeTypeUtil.isApplication(type)) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_application);
                    } else {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_file);
                    }
                } else {
                    viewHolder.txtSize.setText(getString(R.string.ds_directory));
                    viewHolder.txtIcon.setText(R.string.ds_glyph_folder);
                }
                // Set again on every bind because holders are recycled; the listener captures the
                // file of this bind.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (file.isFile()) {
                            fileViewDialog.show(Uri.fromFile(file));
                        } else {
                            browse(file);
                        }
                    }
                });
            }
        });
        fileItemAdapter.setOn(recFiles, true);
        // Read after setOn and cast to LinearLayoutManager; getCurrentScroll and the scroll
        // restore in browse depend on it.
        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();

        String title = intent.getStringExtra(DirectoryView.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        onlyFiles = intent.getBooleanExtra(DirectoryView.EXTRA_ONLY_FILES, false);

        if (intent.getData() != null) {
            Uri u = intent.getData();

            // Only a file-scheme URI with a path sets root; content URIs or no data leave it null,
            // and the activity then finishes below.
            if (u != null && u.getScheme() != null && u.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                if (u.getPath() != null) {
                    root = new File(u.getPath());
                }
            }
        }

        // listFiles returns non-null only for a directory that could be read, so a plain file or
        // unreadable path ends the activity before anything is shown.
        if (root != null && root.canRead() && root.listFiles() != null) {
            browse(root);
        } else {
            finish();
        }
    }

    /**
     * Hides the list and shows progress, lists the directory off the UI thread, then commits the
     * result on the UI thread. If the file is null or cannot be listed, currentFile and files stay
     * unchanged and only the loading state is cleared.
     */
    private void browse(final File file) {
        swipeRefresh.setRefreshing(true);
        layerDialog.show();
        recFiles.setVisibility(View.INVISIBLE);
        new Thread() {
            @Override
            public void run() {
                File[] files = null;

                if (file != null) {
                    files = getFiles(file, onlyFiles);
                }

                if (files != null) {
                    final File[] listing = files;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DirectoryViewActivity.this.files = listing;
                            // The position of the directory being left is saved before currentFile
                            // moves. For example, leaving /a at row 12 for /a/b stores /a=12, and
                            // coming back scrolls to 12. On a refresh the same path is stored and
                            // restored at once, so the view keeps its place.
                            if (currentFile != null) scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());
                            currentFile = file;
                            fileItemAdapter.notifyDataSetChanged();
                            if (DirectoryViewActivity.this.files.length > 0) {
                                txtRecHolder.setVisibility(View.GONE);
                            } else {
                                txtRecHolder.setVisibility(View.VISIBLE);
                            }
                            // Posted so that it runs after the RecyclerView has taken in the new
                            // data, making scrollToPosition apply to the new rows.
                            recFiles.post(new Runnable() {
                                @Override
                                public void run() {
                                    Integer scroll = scrollMap.get(currentFile.getAbsolutePath());
                                    if (scroll != null) {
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
                } else {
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
            }
        }.start();
    }

    private void refresh() {
        browse(currentFile);
    }

    private void back() {
        // A null currentFile means nothing has been listed yet; both that case and the root close
        // the activity.
        if (currentFile == null || currentFile.equals(root)) {
            finish();
        } else {
            browse(currentFile.getParentFile());
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Returns null when listFiles fails. The files-only branch keeps the order listFiles gives,
     * while the full listing is sorted with FileUtil.fileComparator.
     */
    private File[] getFiles(File directory, boolean onlyFiles) {
        File[] files = directory.listFiles();
        if (files != null) {
            if (onlyFiles) {
                ArrayList<File> temp = new ArrayList<>();
                for (File file : files) {
                    if (file.isFile()) {
                        temp.add(file);
                    }
                }
                return temp.toArray(new File[0]);
            } else {
                ArrayList<File> temp = new ArrayList<>(Arrays.asList(files));
                Collections.sort(temp, FileUtil.fileComparator());
                return temp.toArray(new File[0]);
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        back();
        // Navigation is fully handled by back(), so the default up handling is not used.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The open dialog is rebuilt so that it matches the new configuration.
        if (fileViewDialog.isShowing()) fileViewDialog.recreate();
    }

    private int getCurrentScroll() {
        // Uses the last fully visible row rather than the first one; scrollToPosition later brings
        // that row back into view.
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }
}
