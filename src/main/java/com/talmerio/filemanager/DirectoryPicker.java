package com.talmerio.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmerio.filemanager.file.DirectorySelectActivity;

public class DirectoryPicker {

    private DirectoryPicker() { }

    /**
     * The result arrives in the activity's onActivityResult under requestCode; pass its data to
     * processUri.
     */
    public static void choose(Activity activity, int requestCode, @Nullable Uri startingUri) {
        activity.startActivityForResult(intent(activity, startingUri), requestCode);
    }

    public static void choose(Fragment fragment, int requestCode, @Nullable Uri startingUri) {
        fragment.startActivityForResult(intent(fragment.getContext(), startingUri), requestCode);
    }

    /**
     * From Lollipop the system's tree picker, which starts at a content Uri from O on; before it
     * the in-app DirectorySelectActivity, which starts at a file Uri.
     */
    private static Intent intent(Context context, @Nullable Uri startingUri) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (startingUri != null && ContentResolver.SCHEME_CONTENT.equals(startingUri.getScheme())) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startingUri);
                }
            }
        } else {
            intent = new Intent(context, DirectorySelectActivity.class);
            if (startingUri != null && ContentResolver.SCHEME_FILE.equals(startingUri.getScheme())) {
                intent.setData(startingUri);
            }
        }
        return intent;
    }

    /**
     * Returns the chosen folder's Uri. A tree Uri keeps its read and write grant across restarts.
     */
    public static Uri processUri(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                context.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.e(DirectoryPicker.class.getName(), Log.getStackTraceString(e));
            }
        }
        return uri;
    }
}
