/*
 * Lets the user pick one or more files and returns them with RESULT_OK as a ClipData of file URIs.
 * Browsing starts at a file-scheme directory from the intent data; without one it starts at a
 * virtual list of storage roots, represented by the marker storagesFile. browse loads each listing
 * on a background thread and swaps files and currentFile on the UI thread. The adapter binds from
 * that array and shows a checkbox only on files that pass the optional EXTRA_MIME_TYPES filter.
 * Checked state is mirrored into selectedItems, which keeps its entries while the user moves
 * between directories. The bottom bar holding the count and the select button shows only while
 * something is selected.
 */
package com.talmerio.filemanager.file;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmerio.android_util.FileStorageManager;
import com.talmerio.android_util.FileUtil;
import com.talmerio.android_util.MimeTypeUtil;
import com.talmerio.android_util.Util;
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
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileSelectActivity extends DarkModeActivity {
    /**
     * Intent extra holding a String array of "main/sub" patterns, in which either half may be "*".
     * Without it, every file can be selected.
     */
    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    private File currentFile;

    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;
    private TextView txtRecHolder;
    private FileItemAdapter fileItemAdapter;
    private Button btnSelect;
    private TextView txtSelectedCount;
    private FrameLayout layBottomBar;

    /**
     * Used as a set of file URIs: isSelected tests only whether a key is present, and selecting
     * the same URI again just overwrites its entry.
     */
    private Map<Uri, Object> selectedItems;
    private File[] files;

    /**
     * Storage roots in the order FileStorageManager gives them; index 0 is labelled internal
     * memory and the rest SD card.
     */
    private File[] storages;
    /**
     * Compared by equals wherever it is used: getFiles returns storages instead of listing it, and
     * back() finishes when it is on screen.
     */
    private File storagesFile;

    private HashMap<String, Integer> scrollMap;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set only from a file-scheme data URI; when null, browsing starts at the storage list.
     */
    private File initDir;

    private LayerDialog layerDialog;

    /**
     * Null means no filter: every file gets a checkbox.
     */
    public String[] mimeTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_file_select_layout);
        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnSelect = findViewById(R.id.btnSelect);
        txtSelectedCount = findViewById(R.id.txtSelectedCount);
        layBottomBar = findViewById(R.id.layBottomBar);
        // Hidden until checkSelectedItems sees a first selection.
        layBottomBar.setVisibility(View.GONE);
        fileItemAdapter = new FileItemAdapter(this);
        layerDialog = new LayerDialog(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        files = new File[0];
        selectedItems = new HashMap<>();
        scrollMap = new HashMap<>();
        // Marker entry standing for the list of storage roots
        storagesFile = new File("*storages*");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<File> temp = new ArrayList<>();
        // Storage roots are read once here, so roots mounted later do not appear while this
        // activity lives.
        for (String s: FileStorageManager.getStoragePaths(this)) {
            temp.add(new File(s));
        }
        this.storages = temp.toArray(new File[0]);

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
                File file = files[position];
                // In the storage list the names come from resources, not from the paths. With two
                // or fewer storages the card is simply "SD card". With more, the number is the
                // position: for three storages, positions 1 and 2 show 1 and 2.
                if (currentFile.equals(storagesFile)) {
                    viewHolder.txtSize.setText(R.string.ds_storage);
                    // Storage rows never get a checkbox, so roots cannot be picked. The date is
                    // cleared because a recycled holder may still show one.
                    viewHolder.chbSelected.setVisibility(View.GONE);
                    viewHolder.txtDate.setText("");
                    if (position == 0) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_internal_storage);
                        viewHolder.txtName.setText(R.string.ds_internal_memory);
                    }
                    if (position > 0) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_sd_card);
                        if (storages.length <= 2) {
                            viewHolder.txtName.setText(R.string.ds_sd_card);
                        } else {
                            viewHolder.txtName.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.ds_sd_card), position));
                        }
                    }
                } else {
                    viewHolder.txtName.setText(file.getName());
                    DateFormat df = DateFormat.getDateTimeInstance();
                    String d = df.format(file.lastModified());
                    viewHolder.txtDate.setText(d);
                    if (file.isFile()) {
                        // This visibility also decides, in the click handler below, whether
                        // tapping the row toggles the selection.
                        if (mimeTypes != null) {
                            if (checkMimeType(file, mimeTypes)) {
                                viewHolder.chbSelected.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.chbSelected.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.chbSelected.setVisibility(View.VISIBLE);
                        }
                        viewHolder.txtSize.setText(Util.bytesToString(file.length(), false));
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
                        viewHolder.chbSelected.setVisibility(View.GONE);
                        viewHolder.txtSize.setText(getString(R.string.ds_directory));
                        viewHolder.txtIcon.setText(R.string.ds_glyph_folder);
                    }
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Folder rows, storage roots included, open the folder. A file row only
                        // flips its checkbox, and only when the checkbox is visible; the change
                        // listener then updates selectedItems.
                        if (file.isDirectory()) {
                            browse(file);
                        } else {
                            if (viewHolder.chbSelected.getVisibility() == View.VISIBLE) {
                                viewHolder.chbSelected.setChecked(!viewHolder.chbSelected.isChecked());
                            }
                        }
                    }
                });
                // Detach the listener of a recycled holder so it does not fire for its previous file
                viewHolder.chbSelected.setOnCheckedChangeListener(null);
                // Checked state is taken from selectedItems on every bind, so selections survive
                // recycling and navigation; the listener was detached first so this call does not
                // select or unselect anything.
                viewHolder.chbSelected.setChecked(isSelected(Uri.fromFile(file)));
                // Turns checkbox changes into select or unselect calls, each of which refreshes
                // the bottom bar.
                viewHolder.chbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            select(Uri.fromFile(file));
                        } else {
                            unselect(Uri.fromFile(file));
                        }
                    }
                });

            }
        });

        // The first selected URI creates the ClipData with a text/plain type, and each further URI
        // is appended. The order follows HashMap iteration, not the order of selection. With
        // nothing selected, clipData stays null, but the bar holding this button is hidden in that
        // case.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                Uri[] u = selectedItems.keySet().toArray(new Uri[0]);
                ClipData clipData = null;
                for (Uri uri: u) {
                    if (clipData == null) {
                        clipData = new ClipData("Selected files", new String[] {"text/plain"}, new ClipData.Item(uri));
                    } else {
                        clipData.addItem(new ClipData.Item(uri));
                    }
                }
                result.setClipData(clipData);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        btnSelect.setEnabled(true);

        fileItemAdapter.setOn(recFiles, true);
        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();

        if (intent.getData() != null) {
            Uri u = intent.getData();

            if (u != null && u.getScheme() != null && u.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                if (u.getPath() != null) {
                    initDir = new File(u.getPath());
                }
            }
        }

        // The filter is replaced only when the extra is present, so mimeTypes otherwise stays
        // null.
        if (intent.getStringArrayExtra(EXTRA_MIME_TYPES) != null) {
            mimeTypes = intent.getStringArrayExtra(EXTRA_MIME_TYPES);
        }

        // Without a usable file URI, the first screen is the storage list.
        if (initDir == null) {
            browse(storagesFile);
        } else {
            browse(initDir);
        }
    }

    private void select(Uri uri) {
        selectedItems.put(uri, new Object());
        checkSelectedItems();
    }

    private void unselect(Uri uri) {
        selectedItems.remove(uri);
        checkSelectedItems();
    }

    private boolean isSelected(Uri uri) {
        return selectedItems.get(uri) != null;
    }

    /**
     * Shows the count with the singular or plural word: one selection gives "1 " plus ds_file,
     * three give "3 " plus ds_files. Zero hides the bar and clears the text.
     */
    private void checkSelectedItems() {
        if (selectedItems.size() > 0) {
            if (selectedItems.size() == 1) {
                txtSelectedCount.setText(String.format(Locale.getDefault(), "%d %s", selectedItems.size(), getString(R.string.ds_file)));
            } else {
                txtSelectedCount.setText(String.format(Locale.getDefault(), "%d %s", selectedItems.size(), getString(R.string.ds_files)));
            }
            layBottomBar.setVisibility(View.VISIBLE);
        } else {
            layBottomBar.setVisibility(View.GONE);
            txtSelectedCount.setText("");
        }
    }

    /**
     * A storage root goes back to the storage list, not to its parent path. For a root R,
     * R/Download goes back to R, R goes to the list, and the list closes the activity.
     */
    private void back() {
        if (currentFile == null || currentFile.equals(storagesFile)) {
            finish();
        } else if (isStorageFile(currentFile)) {
            browse(storagesFile);
        } else {
            browse(currentFile.getParentFile());
        }
    }

    /**
     * Works like the directory viewer. It hides the list, reads the listing off the UI thread, and
     * commits files and currentFile on the UI thread. On failure, currentFile and files stay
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
                    files = getFiles(file);
                }

                if (files != null) {
                    final File[] listing = files;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileSelectActivity.this.files = listing;
                            // Saves the position of the directory being left before currentFile
                            // changes; the post below restores the saved position of the directory
                            // now shown.
                            if (currentFile != null) scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());
                            currentFile = file;
                            fileItemAdapter.notifyDataSetChanged();
                            if (FileSelectActivity.this.files.length > 0) {
                                txtRecHolder.setVisibility(View.GONE);
                            } else {
                                txtRecHolder.setVisibility(View.VISIBLE);
                            }
                            // Runs after the RecyclerView has taken in the new rows, so the
                            // restored position applies to them.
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
                    Toasted.showText(FileSelectActivity.this, getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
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

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Relies on File.equals, so a directory counts as a root only when its path matches one from
     * getStoragePaths exactly.
     */
    private boolean isStorageFile(File file) {
        for (File f: storages) {
            if (f.equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marker returns the storages array itself, unsorted. A real directory returns a sorted
     * copy of its listing, or null when it cannot be listed.
     */
    private File[] getFiles(File directory) {
        if (directory.equals(storagesFile)) {
            return storages;
        } else {
            File[] files = directory.listFiles();
            if (files != null) {
                ArrayList<File> temp = new ArrayList<>(Arrays.asList(files));
                Collections.sort(temp, FileUtil.fileComparator());
                return temp.toArray(new File[0]);
            } else {
                return null;
            }
        }
    }

    private int getCurrentScroll() {
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public boolean onSupportNavigateUp() {
        back();
        return false;
    }

    private boolean checkMimeType(File file, String[] mimeTypes) {
        String type = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()));
        if (type != null) {
            String fileMain = type.split("/")[0];
            String fileSub = type.split("/")[1];

            for (String mimeType : mimeTypes) {
                String[] splitMimeType = mimeType.split("/");
                if (splitMimeType.length == 2) {
                    String main = splitMimeType[0];
                    String sub = splitMimeType[1];

                    if (main.equals("*") && sub.equals("*")) {
                        return true;
                    } else {
                        if (main.equals(fileMain)) {
                            if (sub.equals("*")) {
                                return true;
                            } else {
                                if (sub.equals(fileSub)) return true;
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
