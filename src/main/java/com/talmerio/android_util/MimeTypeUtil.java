/*
 * Classifies MIME type strings by their top-level type with a case-sensitive prefix test, so
 * "image/png" counts as an image but "Image/png" does not. Each test throws on a null type.
 * getMimeTypeMap returns the platform's shared map between extensions and types.
 */
package com.talmerio.android_util;

import android.webkit.MimeTypeMap;

public final class MimeTypeUtil {

    private MimeTypeUtil() {
    }

    public static boolean isImage(String type) {
        return type.startsWith("image/");
    }

    public static boolean isVideo(String type) {
        return type.startsWith("video/");
    }

    public static boolean isAudio(String type) {
        return type.startsWith("audio/");
    }

    public static boolean isText(String type) {
        return type.startsWith("text/");
    }

    public static boolean isApplication(String type) {
        return type.startsWith("application/");
    }

    public static MimeTypeMap getMimeTypeMap() {
        return MimeTypeMap.getSingleton();
    }
}
