/*
 * Defines the three format labels passed as the extension to ADLDownload, and returns fresh arrays
 * of either all three or all but MP3.
 */
package com.talmerio.rmdownload.download;

public class DownloadFormats {
    public static final String M4A = "M4A";
    public static final String MP3 = "MP3";
    public static final String OGG = "OGG";

    public static String[] getFormats() {
      return new String[]{M4A, MP3, OGG};
    }

    public static String[] getNotConvFormats() {
        return new String[]{M4A, OGG};
    }
}
