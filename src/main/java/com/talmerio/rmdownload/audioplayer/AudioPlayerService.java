/*
 * Runs audio playback as an Android foreground service that is driven both by command intents and
 * by direct calls from a bound client. onStartCommand reads the COMMAND extra and its parameters,
 * then dispatches to one of these actions: play one source, play a list, move next or previous,
 * pause, seek or reset. Every path that starts a new track cancels any pending UriChecker, resets
 * the AudioPlayer and goes through checkUriAndPlay, which fetches a missing URI through
 * AudioConnector before it sets the data source. Player events come back through the listeners set
 * in initAudioPlayer, which refresh the foreground notification and forward to the optional
 * Callbacks. The shared state is the queue, its index (-1 means no list), the current source, the
 * wake lock and the foreground flag.
 */
package com.talmerio.rmdownload.audioplayer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.talmerio.android_util.classes.Toasted;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.connect.AudioConnector;
import com.talmerio.rmdownload.view.AudioPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The service is both started with intents and bound. onStartCommand returns START_NOT_STICKY, so
 * the system does not recreate it on its own after killing it.
 */
public class AudioPlayerService extends Service {

    /* Player State Commands */
    public static final String COMMAND = "command";
    /* Reset & release audioPlayer, audioSourceList and current item */
    public static final String COMMAND_RESET = "command_reset";

    /* Play AudioSource Command with the source as param */
    public static final String COMMAND_PLAY_SOURCE = "command_play_source";
    /* Actually play if audioPlayer was paused */
    public static final String COMMAND_PLAY_CURRENT = "command_play_current";
    /* Just pause (if playing) */
    public static final String COMMAND_PAUSE = "command_pause";

    /* Seek Command with target time as param */
    public static final String COMMAND_SEEK = "command_seek";

    /* Play a list of SourceAudios with an index for the current one  */
    public static final String COMMAND_PLAY_LIST = "command_play_list";

    /* Jump to next source audio (if have playlist) */
    public static final String COMMAND_PLAY_NEXT = "command_play_next";
    /* Jump to previous source audio (if have playlist) */
    public static final String COMMAND_PLAY_PREV = "command_play_prev";
    /**
     * These are the intent extra keys read in onStartCommand. A missing seek target or list index
     * reads as -1, and a seek command whose target is -1 is ignored.
     */
    public static final String PARAM_SEEK_TARGET = "param_seek_target";
    public static final String PARAM_AUDIO_SOURCE_LIST = "param_audio_source_list";
    public static final String PARAM_AUDIO_SOURCE_LIST_INDEX = "param_audio_source_list_index";
    public static final String PARAM_AUDIO_SOURCE = "param_audio_source";

    /**
     * Tag for the partial wake lock, which keeps the CPU running during playback while the screen
     * is off.
     */
    private static final String WAKELOCK_TAG = "MusicDownloader:AudioPlayerService";
    private AudioPlayer audioPlayer;
    /* Source Audio of the current track */
    private AudioSource currentSource;
    /**
     * One binder instance is returned from every onBind, so every bound client reaches the same
     * service object.
     */
    private ServiceBinder serviceBinder = new ServiceBinder();
    /* Sources queue */
    private ArrayList<AudioSource> audioSourceList;
    /* Current index in the audioSourceList */
    private int currentSourceListIndex;
    /* Binder Callbacks */
    private Callbacks callbacks;
    /* Helper class for notification */
    private AudioPlayerNotification playerNotification;
    /* PowerManager WakeLock && UriChecker */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Set by foregroundNotify and cleared by foregroundRemove. onStartCommand checks it so that it
     * can go foreground again after a reset has dropped the notification.
     */
    private boolean foreground;
    /**
     * Holds the latest checker only. Each older one is cancelled before it is replaced, so a late
     * network reply for a skipped track cannot set the player's data source.
     */
    private UriChecker uriChecker;

    // Binder given to clients
    public class ServiceBinder extends Binder {
        /**
         * Returns the outer service, so a client can call setCallbacks, getAudioPlayer and the
         * navigation queries on it directly.
         */
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return reference to the service
        return serviceBinder;
    }

    /**
     * Called once from onCreate. Start-on-prepared means that setting a data source is enough to
     * begin playback, and the listeners registered here are the only path by which player events
     * reach the notification and the client.
     */
    private void initAudioPlayer() {
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setStartOnPrepared(true);

        audioPlayer.setOnPreparedListener(new AudioPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(AudioPlayer audioPlayer) {
                // The division by 1000 turns the player's values into the whole seconds that
                // formatTime expects. For example, 83500 becomes 83 and shows as 01:23.
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);

                // Every listener posts through foregroundNotify with the same notification id, so
                // the one notification is updated in place rather than stacked.
                foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                        getString(R.string.pause) + " • " + progressBarText,
                        0, false, notificationIntent()));
                // callbacks stays null until a client calls setCallbacks, so each forward is
                // guarded and events are simply dropped when nobody is listening.
                if (callbacks != null)
                    callbacks.onPrepared(audioPlayer, havePlayList(),
                            haveNext(), havePrev());
            }
        });
        audioPlayer.setOnProgressUpdateListener(new AudioPlayer.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(AudioPlayer audioPlayer, long progress, int percent) {
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);

                foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                        getString(R.string.playing) + " • " + progressBarText,
                        percent, false, notificationIntent()));
                if (callbacks != null)
                    callbacks.onProgressUpdate(audioPlayer, progress, percent);
            }
        });
        audioPlayer.setOnBufferingUpdateListener(new AudioPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(AudioPlayer audioPlayer, long time, int percentage) {
                if (callbacks != null)
                    callbacks.onBufferingUpdate(audioPlayer, time, percentage);
            }
        });
        audioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AudioPlayer audioPlayer) {
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                        getString(R.string.pause) + " • " + progressBarText,
                        0, false, notificationIntent()));
                // The client hears about completion before any auto-advance, so it sees the
                // finished track first and then the onNavigate from playNext.
                if (callbacks != null)
                    callbacks.onCompletion(audioPlayer);

                // Play next if current session have a list and it's not in last index
                if (audioSourceList != null) {
                    // Auto-advance happens only inside a list. With 3 sources at index 1, 1+1<3
                    // holds and playNext runs; at index 2 playback stops after the last track.
                    if (currentSourceListIndex != -1 && currentSourceListIndex + 1 < audioSourceList.size())
                        playNext();
                }
            }
        });
        audioPlayer.setOnErrorListener(new AudioPlayer.OnErrorListener() {
            @Override
            public void onError(Exception e) {
                // Player errors take the same path as URI fetch errors: log, toast, reset and then
                // notify the client.
                AudioPlayerService.this.onError(e);
            }
        });
        audioPlayer.setOnStartListener(new AudioPlayer.OnStartListener() {
            @Override
            public void onStart(AudioPlayer audioPlayer, long progress, int percent) {
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);
                foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                        getString(R.string.playing) + " • " + progressBarText,
                        percent, false, notificationIntent()));
                if (callbacks != null)
                    callbacks.onStart(audioPlayer);
            }
        });
        audioPlayer.setOnPauseListener(new AudioPlayer.OnPauseListener() {
            @Override
            public void onPause(AudioPlayer audioPlayer, long progress, int percent) {
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);

                foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                        getString(R.string.pause) + " • " + progressBarText,
                        percent, false, notificationIntent()));

                if (callbacks != null)
                    callbacks.onPause(audioPlayer);
            }
        });
        audioPlayer.setOnSeekStartListener(new AudioPlayer.OnSeekStartListener() {
            @Override
            public void onSeekStart(AudioPlayer audioPlayer, long progress, int percent) {
                String progressBarText = formatTime(audioPlayer.getProgress() / 1000) + "/" +
                        formatTime(audioPlayer.getDuration() / 1000);

                // The label depends on whether the player is currently playing, because a seek can
                // be requested while paused.
                if (audioPlayer.isPlaying()) {
                    foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                            getString(R.string.playing) + " • " + progressBarText,
                            percent, false, notificationIntent()));
                } else {
                    foregroundNotify(playerNotification.notificationProgress(currentSource.getName(),
                            getString(R.string.pause) + " • " + progressBarText,
                            percent, false, notificationIntent()));
                }
                if (callbacks != null) {
                    callbacks.onSeek(audioPlayer);
                }
            }
        });
    }

    /**
     * The toast shows the exception's localized message. reset stops the service, but the client
     * is still told about the error after it.
     */
    private void onError(Exception e) {
        Log.e(AudioPlayerService.class.getName(), Log.getStackTraceString(e));
        Toasted.showText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT);
        // Stop Foreground Service if exist and reset internal stuffs
        reset();
        // Notify bound activity that error(s) somehow ocurred
        if (callbacks != null)
            callbacks.onError(e);
    }

    /**
     * The checker is cancelled first so that a pending fetch cannot hand a data source to the
     * player that was just reset. After that the queue is cleared, the wake lock released, the
     * notification removed and the service stopped. currentSource is not cleared here.
     */
    public void reset() {
        // Cancel pending URI check
        if (uriChecker != null)
            uriChecker.cancel();
        // reset mediaPlayer and context
        audioPlayer.reset();
        currentSourceListIndex = -1;
        audioSourceList = null;
        releaseWakelock();
        foregroundRemove();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground with a loading notification before any command arrives,
        // using the single id that every later update shares.
        playerNotification = new AudioPlayerNotification(this, AudioPlayerNotification.getForegroundNotificationId());
        foregroundNotify(playerNotification.notification(
                getString(R.string.loading),
                null,
                notificationIntent()));
        // -1 marks "no playlist" for havePlayList, haveNext and havePrev.
        currentSourceListIndex = -1;
        initAudioPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acquire WakeLock on each incoming intent
        acquireWakeLock();
        // If not there's Foreground Service start it with empty values (it'll be updated later)
        if (!foreground) {
            // After a reset has removed the notification, a later command posts the loading
            // notification again so the service is back in the foreground.
            foregroundNotify(playerNotification.notification(
                    getString(R.string.loading), null, notificationIntent()));
        }

        if (intent != null) {
            // Every extra is read up front with -1 or null defaults, and each branch checks only
            // the values it needs.
            String command = intent.getStringExtra(COMMAND);
            long seekTarget = intent.getLongExtra(PARAM_SEEK_TARGET, -1);
            ArrayList<AudioSource> audioSourceList = intent.getParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST);
            int audioSourceListIndex = intent.getIntExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);
            AudioSource source = intent.getParcelableExtra(PARAM_AUDIO_SOURCE);

            // Play the given source
            if(command.equals(COMMAND_PLAY_SOURCE) && source != null) {
                playSource(source);
            }
            // Start/resume current audio
            else if(command.equals(COMMAND_PLAY_CURRENT)) {
                audioPlayer.start();
            }
            // Pause if playing or do nothing
            else if(command.equals(COMMAND_PAUSE)){
                audioPlayer.pause();
            }
            // Seek to requested time
            else if(command.equals(COMMAND_SEEK) && seekTarget != -1) {
                audioPlayer.seekTo(seekTarget);
            }
            // Start a Play list
            else if(command.equals(COMMAND_PLAY_LIST) && audioSourceList != null) {
                playList(audioSourceList, audioSourceListIndex);
            }
            // Go Next if is possible
            else if(command.equals(COMMAND_PLAY_NEXT)) {
                playNext();
            }
            // Go Previous if is possible
            else if(command.equals(COMMAND_PLAY_PREV)) {
                playPrev();
            }
            // Reset player
            if(command.equals(COMMAND_RESET)) {
                reset();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * A single track clears the queue, so havePlayList, haveNext and havePrev all report false and
     * completion does not advance.
     */
    private void playSource(AudioSource source) {
        // Cancel pending URI check if exist
        if (uriChecker != null)
            uriChecker.cancel();
        audioPlayer.reset();
        currentSourceListIndex = -1;
        audioSourceList = null;

        // Check URL and play
        checkUriAndPlay(source);
    }

    /**
     * The index is stored as given and used directly to pick the first track. onNavigate fires
     * before the possibly slow URI check so that the navigation buttons update at once.
     */
    private void playList(ArrayList<AudioSource> audioSourceList, int audioSourceListIndex) {
        // Cancel pending URI check if exist
        if (uriChecker != null)
            uriChecker.cancel();
        audioPlayer.reset();
        this.audioSourceList = audioSourceList;
        this.currentSourceListIndex = audioSourceListIndex;
        // This will disable navigation buttons in case there's no other source to go.
        if (callbacks != null)
            callbacks.onNavigate(audioPlayer, haveNext(), havePrev());

        // Start after check if current audio source have its URI
        checkUriAndPlay(this.audioSourceList.get(currentSourceListIndex));
    }

    /**
     * The index is incremented before onNavigate so the flags describe the new position. For
     * example, moving from 1 to 2 in a list of 3 gives haveNext false and havePrev true.
     */
    private void playNext() {
        if (haveNext()) {
            // Cancel pending URI check if exist
            if (uriChecker != null)
                uriChecker.cancel();

            audioPlayer.reset();
            currentSourceListIndex++;
            // This will disable navigation buttons in case there's no other source to go.
            if (callbacks != null)
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());

            checkUriAndPlay(audioSourceList.get(currentSourceListIndex));
        } else {
            // Even when there is nothing to move to, the client still gets the current flags so it
            // can disable the button.
            if (callbacks != null)
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
        }
    }

    /**
     * Mirrors playNext. For example, stepping back from index 1 to 0 makes havePrev false.
     */
    private void playPrev() {
        if (havePrev()) {
            // Cancel pending URI check if exist
            if (uriChecker != null)
                uriChecker.cancel();

            audioPlayer.reset();
            currentSourceListIndex--;
            // This will disable navigation buttons in case there's no other source to go.
            if (callbacks != null)
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());

            checkUriAndPlay(audioSourceList.get(currentSourceListIndex));
        } else {
            if (callbacks != null)
                callbacks.onNavigate(audioPlayer, haveNext(), havePrev());
        }
    }

    /**
     * currentSource is only assigned in onVerifyOk, so until verification finishes it still refers
     * to the previously verified track.
     */
    private void checkUriAndPlay(AudioSource source) {
        // Make sure the URI of the current source is available, if not it will be fetched & played
        uriChecker = new UriChecker(source, new VerifySourceUriCallback() {
            @Override
            public void onVerifyOk(AudioSource audioSource) {
                // Set DASH stream URL or plain audio URL; playback starts once prepared
                if (audioSource.isDash()) {
                    // DASH or plain playback is chosen from the source's flag, which UriChecker
                    // sets from the fetched M4A format when it had to look the URI up.
                    audioPlayer.setDashDataSource(audioSource.getUri());
                } else
                    audioPlayer.setDataSource(audioSource.getUri());

                currentSource = audioSource;
            }

            @Override
            public void onVerifyError(Exception e) {
                AudioPlayerService.this.onError(e);
            }
        });
        uriChecker.start();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            // The lock is created lazily on first use and then reused for the life of the service.
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        // Checking isHeld keeps repeated intents from stacking acquires on the reference-counted
        // lock, so the single release in reset frees it.
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    private void releaseWakelock() {
        // The lock is also created lazily here, so that reset works even if no intent ever
        // acquired it.
        if (wakeLock == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        }
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    private Intent notificationIntent() {
        // Tapping any of the service's notifications opens AudioPlayerActivity.
        return new Intent(this, AudioPlayerActivity.class);
    }

    /* Getters */
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public boolean havePlayList() {
        // True only for a non-empty list with an index set.
        return audioSourceList != null && audioSourceList.size() > 0 &&
                currentSourceListIndex != -1;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isVerifying() {
        // Reports true when no checker exists yet, which is the case before the first track is
        // requested.
        return uriChecker != null ? uriChecker.isVerifying() : true;
    }

    public boolean haveNext() {
        // With 3 sources, index 1 gives 1<2, which is true, while index 2 gives 2<2, which is
        // false.
        return (audioSourceList != null && currentSourceListIndex != -1 &&
                currentSourceListIndex < audioSourceList.size() - 1);
    }

    public boolean havePrev() {
        // Any index above 0 has a previous track. A list of 1 at index 0 gives false.
        return (audioSourceList != null && currentSourceListIndex != -1 &&
                currentSourceListIndex > 0);
    }

    /**
     * Receives the outcome of one UriChecker run: exactly one of the two methods fires per start,
     * unless the check was cancelled first.
     */
    interface VerifySourceUriCallback {
        void onVerifyOk(AudioSource audioSource);

        void onVerifyError(Exception e);
    }

    /**
     * One checker is created per track request. cancel nulls the callback so that a late
     * AudioConnector result is dropped by the null checks below.
     */
    class UriChecker {
        private VerifySourceUriCallback verifySourceUriCallback;
        private boolean verifying = false;
        private AudioSource audioSource;

        UriChecker(AudioSource audioSource, VerifySourceUriCallback verifySourceUriCallback) {
            this.verifySourceUriCallback = verifySourceUriCallback;
            this.audioSource = audioSource;
        }

        /**
         * Posts the loading notification, then either fetches the formats by id asynchronously or,
         * when the URI is already present, reports success synchronously within this call.
         */
        private void start() {
            verifying = true;
            foregroundNotify(playerNotification.notification(
                    getString(R.string.loading), null, notificationIntent()));

            if (audioSource.getUri() == null) {
                AudioConnector.getAudioFormatsAsync(audioSource.getId(), new AudioConnector.Callback() {
                    @Override
                    public void onSuccess(AudioConnector.AudioFormats audioFormats) {
                        if (verifySourceUriCallback != null) {
                            // Writes the fetched URL and DASH flag into the same AudioSource
                            // object. For list items this is the queued object itself, so playing
                            // that item again skips the fetch.
                            audioSource.setUri(Uri.parse(audioFormats.getFormatM4A().getUrl()));
                            audioSource.setDash(audioFormats.getFormatM4A().isDash());
                            verifySourceUriCallback.onVerifyOk(audioSource);
                            // verifying is cleared only after the callback has run, so isVerifying
                            // is still true while the data source is being set.
                            verifying = false;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (verifySourceUriCallback != null) {
                            verifySourceUriCallback.onVerifyError(e);
                            verifying = false;
                        }
                    }
                });
            } else {
                if (verifySourceUriCallback != null) {
                    verifySourceUriCallback.onVerifyOk(audioSource);
                    verifying = false;
                }
            }
        }

        public void cancel() {
            // Nulling the callback is the whole cancellation, because the network request itself
            // keeps running and its result is ignored.
            verifySourceUriCallback = null;
            verifying = false;
        }

        public boolean isVerifying() {
            return verifying;
        }
    }

    /* Handle foreground service */
    public void foregroundNotify(Notification notification) {
        // startForeground both promotes the service and replaces the notification with the same
        // id, so every status update goes through here.
        foreground = true;
        startForeground(AudioPlayerNotification.getForegroundNotificationId(), notification);
    }

    public void foregroundRemove() {
        foreground = false;
        // The true argument also removes the notification.
        stopForeground(true);
    }

    /**
     * For example, 125 seconds gives 02:05. Minutes are not wrapped into hours, so 3725 seconds
     * gives 62:05.
     */
    private String formatTime(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * There is a single listener slot, and setCallbacks replaces it. Passing null stops all
     * forwarding.
     */
    public interface Callbacks {
        void onStart(AudioPlayer audioPlayer);

        void onPause(AudioPlayer audioPlayer);

        void onSeek(AudioPlayer audioPlayer);

        void onCompletion(AudioPlayer audioPlayer);

        void onBufferingUpdate(AudioPlayer audioPlayer, long progress, int percent);

        void onProgressUpdate(AudioPlayer audioPlayer, long progress, int percent);

        void onPrepared(AudioPlayer audioPlayer, boolean havePlayList, boolean haveNext, boolean havePrev);

        void onNavigate(AudioPlayer audioPlayer, boolean haveNext, boolean havePrev);

        void onError(Exception e);
    }

    public AudioSource getCurrentSource() {
        // Returns the last verified source, which is still returned after a reset.
        return currentSource;
    }
}
