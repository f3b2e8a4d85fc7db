/*
 * Downloads one audio item into a private temp directory and delivers it as a file in a
 * user-chosen directory, converting it to MP3 first when that format is chosen. The constructor
 * fixes the format from preferences and prepares the underlying download. start() runs on a new
 * thread, creates the destination file up front, then starts the download with a callback adapter.
 * The adapter either copies the finished temp file into the destination or hands it to MP3Encoder
 * and copies the encoded result. Each failure or cancel path deletes the destination file and any
 * intermediate file before telling the DownloadCallbacks listener, which may be null.
 */
package com.talmerio.rmdownload.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.talmerio.filemanager.util.FileWrapper;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioMedia;
import com.talmerio.rmdownload.encode.EncodeOptions;
import com.talmerio.rmdownload.encode.MP3Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DownloadTask {
    private Uri downloadDirUri;
    private String suggestedFilename;
    private String audioId;
    private Context context;
    private String downloadFormat;
    private String ext;
    private String mimeType;
    /**
     * Listener for all progress and outcome events; every call site checks it for null, so it may
     * be left unset.
     */
    private DownloadTask.DownloadCallbacks callbacks;
    private ADLDownload baseDownload;
    private SharedPreferences preferences;
    private MP3Encoder mp3Encoder;
    /**
     * Stays null until start() creates it, and getFinalFile returns null before then; the cancel
     * and error paths delete it because it exists before the download begins.
     */
    private FileWrapper finalFile;
    private String finalFileName;

    DownloadTask(Context context , String audioId, Uri downloadDirUri, String suggestedFilename) {
        this.audioId = audioId;
        this.context = context;
        this.downloadDirUri = downloadDirUri;
        this.suggestedFilename = suggestedFilename;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored format defaults to M4A and decides the extension, the MIME type and, in
        // onSuccess, whether an MP3 conversion runs.
        downloadFormat = preferences.getString(context.getString(R.string.pref_key_download_format), DownloadFormats.M4A);
        ext = downloadFormat.toLowerCase();
        mimeType = AudioMedia.getMimeTypeFromExtension(ext);
        // The download writes only into the app's temp directory; the destination is touched only
        // by the copy step.
        baseDownload = new ADLDownload(audioId, downloadFormat, TempDir.tempDirFile(context));
    }

    public void start() {
        // The work runs on a fresh thread, so none of the events here arrive on the caller's
        // thread.
        new Thread() {
            @Override
            public void run() {
                if (callbacks != null) {
                    callbacks.onStart();
                }
                try {
                    // The destination name is the suggested name plus the lowercase format, e.g.
                    // "song" with MP3 gives "song.mp3"; finalFileName is then read from the
                    // created file, not from the requested name.
                    finalFile = (new FileWrapper(context, downloadDirUri)).createFile(suggestedFilename + "."+ext);
                    finalFileName = finalFile.getName();
                    // The adapter is attached before the download starts, so it receives the
                    // download's first events.
                    baseDownload.setCallback(getDownloadCallback());
                    baseDownload.start();

                } catch (Exception e) {
                    Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                    if (callbacks != null) {
                        // A failure creating the file or starting the download is reported with a
                        // localized prefix and the original message on the next line.
                        callbacks.onError(new Exception(context.getString(R.string.err_while_create_file) +"\n" +e.getMessage()));
                    }
                }

            }
        }.start();
    }

    private ADLDownload.Callback getDownloadCallback() {
        return new ADLDownload.Callback() {

            @Override
            public void onStart() {
                if(callbacks != null){
                    // The start of the download is reported as indeterminate progress with zero
                    // values.
                    callbacks.onProgress(true, 0,0,0);
                }
            }

            @Override
            public void onProgress(int progress, long downloaded, long size) {
                if(callbacks != null){
                    // A size of zero or less means the total is unknown, so progress is shown as
                    // indeterminate.
                    boolean indeterminate = size <= 0;
                    callbacks.onProgress(indeterminate, progress, downloaded, size);
                }
            }

            @Override
            public void onCancel() {
                // The destination was created empty in start(), so it is removed when nothing will
                // be written to it.
                finalFile.delete();
                if(callbacks != null){
                    callbacks.onCancel();
                }
            }

            @Override
            public void onSuccess(File file) {
                // Only MP3 goes through the encoder; other formats are copied as downloaded. The
                // MP3 file keeps the temp file's base name, e.g. abc.m4a becomes abc.mp3 in the
                // conv directory.
                if(downloadFormat.equals(DownloadFormats.MP3)){
                    File mp3File = new File(TempDir.convDirFile(context),  FilenameUtils.getBaseName(file.getName()) + ".mp3");
                    mp3(file, mp3File);
                } else {
                    try {
                        if(callbacks != null){
                            // Listeners get onProgressCopy before the copy, and onCompleted only
                            // after the temp file has been deleted.
                            callbacks.onProgressCopy();
                        }
                        try (InputStream in = new FileInputStream(file); OutputStream out = finalFile.openOutputStream()) {
                            IOUtils.copy(in, out);
                        }
                        file.delete();
                        if(callbacks  != null){
                            callbacks.onCompleted();
                        }
                    } catch (Exception e) {
                        // On a failed copy, both the temp file and the partly written destination
                        // are removed.
                        file.delete();
                        finalFile.delete();
                        if(callbacks  != null){
                            callbacks.onError(e);
                        }
                    }
                }
            }

            @Override
            public void onError( Exception e) {
                finalFile.delete();
                if(callbacks  != null){
                    callbacks.onError(e);
                }
            }
        };

    }

    private void mp3(File file, File mp3File){
        // A new encoder is made for each conversion and kept in a field so cancel() can stop it.
        mp3Encoder = new MP3Encoder();
        mp3Encoder.encode(file,mp3File, new EncodeOptions(),  new MP3Encoder.Callback() {
            @Override
            public void onStart(long duration) {

                if (callbacks != null) {
                    // Conversion is reported as starting at zero progress and zero size; the
                    // duration passed in is not forwarded.
                    callbacks.onProgressConv(0, 0);
                }
            }

            @Override
            public void onProgress(int progress, long time, long duration, long size) {
                if(callbacks != null){
                    callbacks.onProgressConv(progress, size);
                }
            }

            @Override
            public void onCancel() {

                // A canceled conversion leaves neither the partial MP3 nor the empty destination
                // behind.
                mp3File.delete();
                finalFile.delete();
                if(callbacks != null){
                    callbacks.onCancel();
                }

            }

            @Override
            public void onSuccess() {
                try {
                    if (callbacks != null) {
                        callbacks.onProgressConvCopy();
                    }
                    // The encoded file is streamed into the destination and then deleted; the
                    // downloaded source file is removed separately in onFinish.
                    try (InputStream in = new FileInputStream(mp3File); OutputStream out = finalFile.openOutputStream()) {
                        IOUtils.copy(in, out);
                    }
                    mp3File.delete();
                    if (callbacks != null) {
                        callbacks.onCompleted();
                    }
                } catch (Exception e) {
                    mp3File.delete();
                    finalFile.delete();
                    if (callbacks != null) {
                        callbacks.onError(e);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                finalFile.delete();
                mp3File.delete();
                if(callbacks != null){
                    callbacks.onError(new Exception(errorMessage));
                }
            }

            @Override
            public void onFinish() {
                // MP3Encoder calls onFinish after success, cancel and error alike, so the
                // downloaded source file is deleted in every case.
                file.delete();
            }
        });
    }





    public void setCallbacks(DownloadCallbacks callback){
        this.callbacks = callback;
    }

    /**
     * Stops whichever stage is running; mp3Encoder stays null until a conversion starts, and
     * MP3Encoder.cancel does nothing once its run has ended.
     */
    public void cancel(){
        if(baseDownload != null){
            baseDownload.cancel();
        }
        if(mp3Encoder != null){
            mp3Encoder.cancel();
        }

    }

    /**
     * The id comes from the underlying download and is the key Downloads uses to find and remove
     * tasks.
     */
    public int getId(){
        return baseDownload.getId();
    }

    public String getAudioId() {
        return audioId;
    }

    public String getFinalFileName() {
        return finalFileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public FileWrapper getFinalFile() {
        return finalFile;
    }

    public String getSuggestedFilename() {
        return suggestedFilename;
    }


    interface DownloadCallbacks{
        void onStart();
        /**
         * DownloadTask passes the downloaded amount as the third argument and the total size as
         * the fourth.
         */
        void onProgress(boolean indeterminate, int progress, long size, long duration );
        void onProgressCopy();
        void onProgressConvCopy();
        void onProgressConv(int progress, long size);
        void onCompleted();
        void onError(Exception e);
        void onCancel();
    }
}
