/*
 * Callback interface receiving a download's percentage, downloaded and total counts.
 */
package com.talmerio.adl;

public interface DownloadProgressCallback {
    void onProgressUpdate(int percentage, long downloaded, long total);
}
