/*
 * Foreground service that receives download and cancel requests as intent extras and passes them
 * to a DownloadManager. It stops itself when the manager reports that its last download has ended,
 * or right after a command that leaves no download tracked.
 */
package com.talmerio.rmdownload.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioSource;

/**
 * Background Service for download task
 */
public class DownloadService extends Service {
    /**
     * Extra keys read in onStartCommand: the action, a parcelable AudioSource, the target
     * directory as a URI string, and the download id used for cancellation.
     */
    public static final String DS_ACTION = "ds_action";
    public static final String DS_DOWNLOAD_SOURCE = "ds_download_source";
    public static final String DS_DOWNLOAD_DIR = "ds_download_dir";
    public static final String DS_DOWNLOAD_ID = "ds_download_id";

    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "action_cancel_download";

    private DownloadManager downloadManager;

    @Override
    public void onCreate() {
        super.onCreate();

        DownloadNotification.init(this);

        // Enters the foreground right away with a generic title. onStartCommand then re-posts it
        // with the downloading text.
        startForeground(DownloadNotification.getForegroundNotificationId(),
                DownloadNotification.getForegroundNotification(this, getString(R.string.download_service)));

        downloadManager = new DownloadManager(getApplicationContext());
        downloadManager.setOnDownloadsFinishListener(new DownloadManager.OnDownloadsFinishListener() {
            @Override
            public void onDownloadsFinish() {
                stopService();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(DownloadNotification.getForegroundNotificationId(),
                DownloadNotification.getForegroundNotification(this, getString(R.string.downloading)));

        if(intent != null) {
            final String action = intent.getStringExtra(DS_ACTION);
            final AudioSource audioSource = intent.getParcelableExtra(DS_DOWNLOAD_SOURCE);
            final String downloadDir = intent.getStringExtra(DS_DOWNLOAD_DIR);
            // -1 marks a missing id, so a cancel request is acted on only when an id is present.
            final int downloadId = intent.getIntExtra(DS_DOWNLOAD_ID, -1);

            if(action != null) {
                // A download needs both a source and a directory; requests missing either are
                // dropped.
                if(action.equals(ACTION_DOWNLOAD) && audioSource != null && downloadDir != null) {
                    final Uri downloadDirUri = Uri.parse(downloadDir);
                    downloadManager.download(audioSource.getId(), downloadDirUri, audioSource.getName());
                }else if(action.equals(ACTION_CANCEL_DOWNLOAD) && downloadId != -1){
                    downloadManager.cancelDownload(downloadId);
                }

            }
        }

        // Covers commands that started nothing, such as a duplicate audio id, the download limit
        // or a null intent, so the service does not stay in the foreground while idle.
        if (downloadManager.getDownloads().isEmpty()) {
            stopService();
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // DownloadNotification.cancelAll is called only when downloads are still in progress at
        // destruction.
        if (downloadManager.isDownloading()) {
            DownloadNotification.cancelAll(this);
        }

        downloadManager.close();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Shared stop path, used both by the finish listener and when a command leaves the manager
     * empty.
     */
    private void stopService(){
        downloadManager.close();
        stopForeground(true);
        stopSelf();
    }
}
