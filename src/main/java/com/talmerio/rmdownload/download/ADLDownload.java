/*
 * Builds and runs one audio download request through the ADL library and reports its lifecycle to
 * a single Callback. The constructor picks the format filter and the output path, and assigns a
 * persistent numeric id. start runs the request and keeps the returned Process, which cancel later
 * kills, so cancel relies on start having been called first. The cancel flag set by cancel keeps a
 * failing exit after a kill from being reported as an error.
 */
package com.talmerio.rmdownload.download;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.talmerio.adl.ADL;
import com.talmerio.adl.ADLRequest;
import com.talmerio.adl.ADLResponse;
import com.talmerio.adl.DownloadProgressCallback;
import com.talmerio.android_util.Base64;
import com.talmerio.rmdownload.application.App;

import java.io.File;

public class ADLDownload {
    /**
     * Decoded once at class load; the audio id is appended to it to form the request target.
     */
    private static final String QUERY_PREF = Base64.decode("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaD92PQ==");
    private static final String ID_GEN_PREFERENCE_KEY = "id_gen_3496_download";

    private static final String EXT_OGG = "webm";
    private static final String EXT_M4A = "m4a";


    private Callback callback;
    private ADLRequest request;
    private int id;
    private File output;
    private boolean cancel;
    private Process process;

    public ADLDownload(String audioId, String extension, File output){
        request = new ADLRequest(QUERY_PREF + audioId);
        id = generateDownloadId();
        cancel = false;

        String ext = null;

        // M4A and MP3 both fetch an m4a stream, and OGG fetches webm. Any other label leaves ext
        // null and falls back to the unfiltered bestaudio option.
        if(extension.equals(DownloadFormats.M4A) || extension.equals(DownloadFormats.MP3)){
            ext = EXT_M4A;
        }else if(extension.equals(DownloadFormats.OGG)){
            ext = EXT_OGG;
        }

        if(ext != null){
            request.addOption("-f", "bestaudio[ext=" + ext +"]");
        }else{
            request.addOption("-f", "bestaudio");
        }

        // When given a directory, the file inside it is named from the download id and the
        // extension, e.g. id 100001 with m4a gives 100001.m4a.
        if(output.isDirectory()){
            output.mkdirs();
            output = new File(output, id + "." + ext);
        }

        this.output = output;
        request.addOption("-o", output.getAbsolutePath());
    }

    public void start(){
        cancel = false;

        if(callback != null){
            callback.onStart();
        }

        try {
            process = ADL.getInstance().execute(request, new ADL.ADLResponseCallback() {
                @Override
                public void onProcessFinish(ADLResponse adlResponse) {
                    // An exit code of zero or below counts as success.
                    if (adlResponse.getExitCode() <= 0) {
                        if(callback != null)
                            callback.onSuccess(output);
                    } else {
                        // After cancel, a failing exit is not reported as an error, since onCancel
                        // has already been sent.
                        if(!cancel)
                            if(callback != null)
                                callback.onError(new Exception(adlResponse.getErr()));
                    }
                }
            }, new DownloadProgressCallback() {
                @Override
                public void onProgressUpdate(int percentage, long downloaded, long total) {
                    if(callback != null)
                        callback.onProgress(percentage, downloaded, total);
                }
            });
        } catch (Exception e) {
            // If execute throws, no process is kept and the failure goes to onError.
            Log.e(getClass().getName(), Log.getStackTraceString(e));
            if(callback != null)
                callback.onError(e);
        }
    }

    public void cancel(){
        cancel = true;

        // destroyForcibly exists only from API 26; older versions use destroy.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            process.destroyForcibly();
        }else{
            process.destroy();
        }

        if (callback != null)
            callback.onCancel();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getId() {
        return id;
    }

    /**
     * Persistent counter in shared preferences: the first call returns 100001 and stores 100002,
     * so ids keep rising across app restarts. commit writes synchronously before the id is
     * returned.
     */
    private int generateDownloadId(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        int rID = sp.getInt(ID_GEN_PREFERENCE_KEY, 100001);

        final SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ID_GEN_PREFERENCE_KEY, rID + 1);
        editor.commit();

        return rID;

    }

    interface Callback{
        void onStart();

        void onProgress(int progress, long downloaded, long size);

        void onSuccess(File output);

        void onError(Exception ex);

        void onCancel();
    }
}
