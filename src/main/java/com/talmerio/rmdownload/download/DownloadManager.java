/*
 * Runs audio downloads as DownloadTask objects tracked in a Downloads collection, showing a
 * notification for each and reporting when the last one ends. download wires each task's callbacks
 * to notification updates. The completed, error and cancel callbacks remove the task by id, and
 * the collection's change listener then clears the downloading flag and fires
 * OnDownloadsFinishListener once the collection is empty. download skips an audio id that is
 * already tracked and starts nothing while three tasks are tracked.
 */
package com.talmerio.rmdownload.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.talmerio.android_util.IntentUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.thread.NotificationHandler;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.view.CancelDownloadActivity;

/**
 * This class handles the download process and manages the different downloads
 */
public class DownloadManager {
    /**
     * Upper bound on tracked tasks, checked in download; a request arriving when this many are
     * tracked is not started.
     */
    private final static int DOWNLOAD_LIMIT = 3;

    private Downloads downloads;
    private Context context;
    private OnDownloadsFinishListener onDownloadsFinishListener;
    private boolean downloading;

    DownloadManager(Context context) {
        this.context = context;
        this.downloads = new Downloads();

        // The flag turns true on every add, but turns false only when a removal leaves the
        // collection empty, so it stays true while any task is tracked.
        downloads.setChangeListener(new Downloads.ChangeListener() {
            @Override
            public void onAdd(int id) {
                downloading = true;
            }

            @Override
            public void onRemove(int id) {
                if (downloads.isEmpty()) {
                    downloading = false;
                    if (onDownloadsFinishListener != null) {
                        onDownloadsFinishListener.onDownloadsFinish();
                    }
                }
            }
        });
    }

    /**
     * Start a download if a download of the audioId is not already running and the download limit is not reached
     * @param audioId audio id to download
     * @param downloadDir directory where the file will be downloaded
     * @param audioName name of the audio, the final file name will be a formatted version of that
     */
    public void download(String audioId, final Uri downloadDir, String audioName) {
        // A repeated request for an audio id that is already tracked is ignored without any
        // notification.
        if (downloads.containsAudioId(audioId))
            return;

        final NotificationHandler notificationHandler = new NotificationHandler(2000);

        final DownloadTask downloadTask = new DownloadTask(context, audioId, downloadDir, audioName);
        // The notification object is created with the task id, the same id later carried in the
        // cancel intent and used for removal.
        final DownloadNotification downloadNotification = new DownloadNotification(context, downloadTask.getId());

        downloadTask.setCallbacks(new DownloadTask.DownloadCallbacks() {
            @Override
            public void onStart() {
                // Progress events go through run, while the copy and final events below go through
                // runTimed. Each handler instance serves only this task.
                notificationHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // The start notification shows the suggested file name with an
                        // indeterminate bar; later events show the final file name.
                        downloadNotification.notifyProgress(downloadTask.getSuggestedFilename(), context.getString(R.string.starting_download),
                                0, true, progressIntent(downloadTask.getSuggestedFilename(), downloadTask.getId()), R.drawable.ic_stat_downloading);
                    }
                });
            }

            @Override
            public void onProgress(final boolean isIndeterminate, final int progress, final long current, final long max) {
                notificationHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // With a known size, the text reads current/max and the bar shows the
                        // percentage. Without one, only the downloaded byte count is shown with an
                        // indeterminate bar.
                        if(!isIndeterminate) {
                            String message = Util.bytesToString(current, false) + "/" + Util.bytesToString(max, false);

                            downloadNotification.notifyProgress(downloadTask.getFinalFileName(), message, progress, false,
                                    progressIntent(downloadTask.getFinalFileName(), downloadTask.getId()),
                                    R.drawable.ic_stat_downloading);
                        }else{
                            String message = Util.bytesToString(current, false);
                            downloadNotification.notifyProgress(downloadTask.getFinalFileName(), message, 0, true,
                                    progressIntent(downloadTask.getFinalFileName(), downloadTask.getId()),
                                    R.drawable.ic_stat_downloading);
                        }
                    }
                });
            }

            @Override
            public void onProgressCopy() {
                notificationHandler.runTimed(new Runnable() {
                    @Override
                    public void run() {
                        // No intent is attached while copying, unlike the download and conversion
                        // steps, which carry the cancel intent.
                        downloadNotification.notifyProgress(downloadTask.getFinalFileName(), context.getString(R.string.copying),
                                0, true, null, R.drawable.ic_stat_downloading);
                    }
                });
            }

            @Override
            public void onProgressConv(final int progress, final long size) {
                notificationHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // Conversion progress shows the size so far and uses the ic_stat_conv icon
                        // instead of the download one.
                        downloadNotification.notifyProgress(downloadTask.getFinalFileName(), Util.bytesToString(size, false),
                                progress, false, progressIntent(downloadTask.getFinalFileName(), downloadTask.getId()),
                                R.drawable.ic_stat_conv);
                    }
                });
            }

            @Override
            public void onProgressConvCopy() {
                notificationHandler.runTimed(new Runnable() {
                    @Override
                    public void run() {
                        downloadNotification.notifyProgress(downloadTask.getFinalFileName(), context.getString(R.string.copying),
                                0, true, null, R.drawable.ic_stat_conv);
                    }
                });
            }

            @Override
            public void onCompleted() {
                notificationHandler.runTimed(new Runnable() {
                    @Override
                    public void run() {
                        // The finished file is handed to the media scanner before the success
                        // notification is posted. Tapping that notification opens the file through
                        // completeIntent with the task's MIME type.
                        IntentUtil.scanMediaFile(context, downloadTask.getFinalFile().getUri());
                        downloadNotification.notify(downloadTask.getFinalFileName(), context.getString(R.string.download_success),
                                null, completeIntent(downloadTask.getFinalFile().getUri(), downloadTask.getMimeType()),  R.drawable.ic_stat_success);
                        // Removal happens inside the runnable, so the finish listener, and with it
                        // the service stop, fires only when the handler runs this update.
                        downloads.removeById(downloadTask.getId());
                    }
                });
            }


            @Override
            public void onError(Exception e) {
                Log.e(DownloadManager.class.getName(), Log.getStackTraceString(e));
                notificationHandler.runTimed(new Runnable() {
                    @Override
                    public void run() {
                        downloadNotification.notify(downloadTask.getFinalFileName(), context.getString(R.string.download_failed),
                                null, null, R.drawable.ic_stat_error);
                        downloads.removeById(downloadTask.getId());
                    }
                });
                // The toast falls back to the exception class name when the message is null.
                if(e.getMessage() != null){
                    Toasted.showText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                }else{
                    Toasted.showText(context.getApplicationContext(), e.getClass().getName(), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onCancel() {
                notificationHandler.runTimed(new Runnable() {
                    @Override
                    public void run() {
                        downloadNotification.notify(downloadTask.getFinalFileName(), context.getString(R.string.download_canceled),
                                null, null, R.drawable.ic_stat_cancel);
                        downloads.removeById(downloadTask.getId());
                    }
                });
            }
        });

        // If three tasks are already tracked, the new task is neither added nor started, and
        // nothing is shown for it.
        if (downloads.size() < DOWNLOAD_LIMIT) {
            downloads.add(downloadTask);
            downloadTask.start();
        }
    }

    /**
     * Cancel the download of the task with downloadId
     * @param downloadId task to cancel
     */
    public void cancelDownload(int downloadId) {
        // Unknown or already removed ids are ignored.
        final DownloadTask downloadTask = downloads.getById(downloadId);
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public void setOnDownloadsFinishListener(OnDownloadsFinishListener onDownloadsFinishListener) {
        this.onDownloadsFinishListener = onDownloadsFinishListener;
    }

    /**
     * Empty temporary dirs
     */
    public void close() {
        // Clears both the temporary and the conversion directories; DownloadService calls this
        // when it stops.
        TempDir.cleanTempDir(context);
        TempDir.cleanConvDir(context);
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Builds the intent attached to in-progress notifications. It opens CancelDownloadActivity
     * with the file name and the download id.
     */
    private Intent progressIntent(String filename, int downloadId){
        final Intent intent = new Intent(context, CancelDownloadActivity.class);
        intent.putExtra(CancelDownloadActivity.CD_FILENAME, filename);
        intent.putExtra(CancelDownloadActivity.CD_DOWNLOAD_ID, downloadId);
        // Starting an activity from a non-activity context, such as the application context the
        // service passes in, requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Downloads getDownloads() {
        return downloads;
    }

    /**
     * Builds the intent for the success notification: a chooser over apps that can view the file
     * with the given MIME type.
     */
    private Intent completeIntent(Uri file, String type){
        IntentUtil.disableDeathOnFileExposure();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, type);
        // From Lollipop on, any scheme other than file, such as a content URI, gets read and write
        // grant flags for the chosen app. File URIs get no grant flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!file.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent = Intent.createChooser(intent, context.getString(R.string.open_file));
        return intent;
    }

    /**
     * DownloadService implements this to stop itself once the last tracked task is removed.
     */
    interface OnDownloadsFinishListener {
        void onDownloadsFinish();
    }
}
