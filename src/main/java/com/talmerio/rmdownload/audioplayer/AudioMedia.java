package com.talmerio.rmdownload.audioplayer;

import java.util.Locale;

/**
 * Audio file types the player accepts, by extension.
 */
public class AudioMedia {
    public static final String[] FILE_EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "webm"};

    private static final String[] MIME_TYPES = {"audio/mpeg", "audio/mp4", "audio/aac", "audio/ogg", "audio/ogg",
            "audio/wav", "audio/flac", "audio/webm"};

    /**
     * Null for an extension that is not in FILE_EXTENSIONS.
     */
    public static String getMimeTypeFromExtension(String extension) {
        String lower = extension.toLowerCase(Locale.ROOT);
        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
            if (FILE_EXTENSIONS[i].equals(lower)) {
                return MIME_TYPES[i];
            }
        }
        return null;
    }
}
