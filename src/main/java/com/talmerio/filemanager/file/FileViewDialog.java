package com.talmerio.filemanager.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talmerio.android_util.IntentUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.filemanager.R;
import com.talmerio.filemanager.util.FileWrapper;

import java.text.DateFormat;

/**
 * Shows a file's name, size, type and date, and offers to open, rename or delete it.
 */
public class FileViewDialog {

    private Activity activity;
    private Callback callback;
    private AlertDialog dialog;
    private Uri uri;

    public FileViewDialog(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void show(Uri uri) {
        this.uri = uri;
        final FileWrapper file = new FileWrapper(activity, uri);
        final String name;
        final String type;
        String details;
        try {
            name = file.getName();
            type = file.getType();
            details = Util.bytesToString(file.length(), false) + "\n"
                    + (type != null ? type + "\n" : "")
                    + DateFormat.getDateTimeInstance().format(file.lastModified());
        } catch (Exception e) {
            showError(e);
            return;
        }

        dialog = new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(details)
                .setPositiveButton(R.string.ds_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        open(file, type);
                    }
                })
                .setNeutralButton(R.string.ds_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        rename(file, name);
                    }
                })
                .setNegativeButton(R.string.ds_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        delete(file, name);
                    }
                })
                .show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds the dialog again for the same file, for a new configuration.
     */
    public void recreate() {
        dialog.dismiss();
        show(uri);
    }

    private void open(FileWrapper file, String type) {
        IntentUtil.disableDeathOnFileExposure();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(file.getUri(), type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ds_open)));
    }

    private void rename(final FileWrapper file, String name) {
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ds_rename)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String newName = editText.getText().toString().trim();
                        if (newName.isEmpty()) {
                            Toasted.showText(activity, activity.getString(R.string.ds_invalid_name), Toast.LENGTH_SHORT);
                        } else if (file.rename(newName)) {
                            callback.onRename(file);
                        } else {
                            Toasted.showText(activity, activity.getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void delete(final FileWrapper file, String name) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ds_delete_q)
                .setMessage(name)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (file.delete()) {
                            callback.onDelete(file);
                        } else {
                            Toasted.showText(activity, activity.getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void showError(Exception e) {
        Log.e(FileViewDialog.class.getName(), Log.getStackTraceString(e));
        Toasted.showText(activity, activity.getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
    }

    public interface Callback {
        void onDelete(FileWrapper fileWrapper);

        void onRename(FileWrapper fileWrapper);
    }
}
