/*
 * Opens a directory browser for a URI, chosen by its scheme. File URIs go to the file-based
 * DirectoryViewActivity and content URIs to the content-based one, each with the title and the
 * only-files flag as extras. The shorter overloads pass a null title and false.
 */
package com.talmerio.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talmerio.filemanager.file.DirectoryViewActivity;

public class DirectoryView {

    public final static String EXTRA_TITLE = "extra_title";
    public final static String EXTRA_ONLY_FILES = "extra_only_files";

    public static void view(Context context, Uri uri) {
        view(context, uri, null, false);
    }

    public static void view(Context context, Uri uri, String title) {
        view(context, uri, title, false);
    }

    public static void view(Context context, Uri uri, String title, boolean onlyFiles) {
        // A null URI, or one without a scheme, does nothing, not even a log entry.
        if(uri != null && uri.getScheme() != null) {
            if(uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                context.startActivity(new Intent(context, DirectoryViewActivity.class).setData(uri).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_ONLY_FILES, onlyFiles));
            }
            else if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                context.startActivity(new Intent(context, com.talmerio.filemanager.content.DirectoryViewActivity.class).setData(uri).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_ONLY_FILES, onlyFiles));
            }
            else {
                // Other schemes start nothing; the exception is built only to log its stack trace,
                // e.g. for http the message names the 'http' scheme.
                try {
                    throw new InvalidSchemeException(uri);
                }
                catch (InvalidSchemeException e) {
                    Log.e("DirectoryView", Log.getStackTraceString(e));
                }
            }
        }
    }

    private static class InvalidSchemeException extends Exception {

        InvalidSchemeException(Uri uri) {
            super("The '" + uri.getScheme() + "' scheme is not a valid scheme for DirectoryView");
        }
    }
}
