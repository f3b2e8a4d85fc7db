/*
 * Starts a multi-file picker from a fragment and turns its result into a URI list. On Lollipop and
 * later, chooseMultiple uses the system ACTION_OPEN_DOCUMENT picker, and below that the in-app
 * FileSelectActivity. Either way the result returns to the fragment's onActivityResult under
 * requestCode, where processUris reads it.
 */
package com.talmerio.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmerio.filemanager.file.FileSelectActivity;

import java.util.ArrayList;
import java.util.List;

public class FilePicker {

    private FilePicker() { }

    public static void chooseSingle() {

    }

    public static void chooseMultiple(Fragment fragment, String[] mimeType, int requestCode, @Nullable Uri startingUri) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeType == null || mimeType.length == 0) {
                intent.setType("*/*");
            }
            else if (mimeType.length == 1) {
                intent.setType(mimeType[0]);
            }
            else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // EXTRA_INITIAL_URI exists only from Android O and is passed only for content
                // URIs.
                if(startingUri != null && startingUri.getScheme() != null && startingUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startingUri);
                }
            }
        }
        else {
            intent = new Intent(fragment.getContext(), FileSelectActivity.class);
            if(mimeType != null) {
                intent.putExtra(FileSelectActivity.EXTRA_MIME_TYPES, mimeType);
            }
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static List<Uri> processUris(Context context, @Nullable Intent data) {
        List<Uri> uris = new ArrayList<>();
        if(data != null) {
            // Multiple selections arrive as ClipData items, while a single pick comes only through
            // getData, which is used when ClipData is absent. A null intent gives an empty list.
            if(data.getClipData() != null) {
                for(int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            }
            else {
                uris.add(data.getData());
            }
        }
        return uris;
    }

}
