/*
 * Wraps a SimpleExoPlayer for audio playback. It turns the player's event callbacks into a set of
 * optional listeners and polls the playback position with a repeating task. Playback commands post
 * their work through SyncHandler.mainThreadHandler, and the constructor installs every player
 * listener the same way. The usual order is: setStartOnPrepared if wanted, then setDataSource or
 * setDashDataSource, then start, pause and seekTo once the player is ready, reset to unload, and
 * release at the end. The prepared and isSeeking flags follow player events, and the progress task
 * runs only while the player reports that it is playing.
 */
package com.talmerio.rmdownload.audioplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talmerio.android_util.thread.RepeatTask;
import com.talmerio.android_util.thread.SyncHandler;

public class AudioPlayer {
    /**
     * Built inside the constructor's first posted block; every later method assumes it already
     * exists.
     */
    private SimpleExoPlayer corePlayer;

    private OnProgressUpdateListener onProgressUpdateListener;
    private ContextProvider contextProvider;

    /**
     * Period handed to each RepeatTask that polls progress.
     */
    private int updateInterval=1000;
    /**
     * Replaced rather than reconfigured when the interval changes, so code must read this field
     * each time instead of keeping a reference.
     */
    private RepeatTask progressUpdater;

    /**
     * True from a seekTo call until the player reports the seek as processed.
     */
    private boolean isSeeking;

    /**
     * Copied into playWhenReady each time a new source is prepared, so true makes playback begin
     * as soon as the source is ready.
     */
    private boolean startOnPrepared;


    public AudioPlayer(Context context) {
        contextProvider=new ContextProvider() {
            @Override
            public Context getContext() {
                return context;
            }
        };
        // Only created here; the isPlaying listener below starts and cancels it.
        progressUpdater=new RepeatTask(getProgressUpdateRunnable(),0L,updateInterval);

        // corePlayer is built in this block and used by every later block and by the direct call
        // at the end of the constructor, so each posted block must have run before the next one
        // touches the player.
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer=new SimpleExoPlayer.Builder(context).build();
            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // The completion listener is told first. The player is then rewound to 0
                        // and paused, which lets it leave the ended state, where start() does
                        // nothing.
                        if (playbackState==Player.STATE_ENDED){
                            if (onCompletionListener!=null){
                                onCompletionListener.onCompletion(AudioPlayer.this);
                            }
                            //回到开头并保持暂停
                            corePlayer.seekTo(0);
                            corePlayer.setPlayWhenReady(false);

                        }
                    }
                });
            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        if (onErrorListener != null){
                            onErrorListener.onError(error);
                        }
                    }
                });
            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onSeekProcessed() {
                        // The flag is cleared before notifying, so isSeeking() already reads false
                        // inside the callback.
                        isSeeking=false;
                        if (onSeekCompletionListener!=null){
                            onSeekCompletionListener.onSeekCompletion(AudioPlayer.this,corePlayer.getCurrentPosition(),getPercent());
                        }
                    }
                });
            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // ExoPlayer calls this when either playWhenReady or the state changes, so
                        // a play/pause toggle while READY fires onStart or onPause. onPrepared
                        // fires only for the first READY after each prepare, because
                        // setDataSource, setDashDataSource and reset clear prepared.
                        if (playbackState==Player.STATE_READY){
                            if (!prepared){
                                prepared=true;
                                if (onPreparedListener!=null){
                                    onPreparedListener.onPrepared(AudioPlayer.this);
                                }
                            }
                            if (playWhenReady){
                                if (onStartListener != null){
                                    onStartListener.onStart(AudioPlayer.this,getProgress(),getPercent());
                                }
                            }else{
                                if (onPauseListener != null){
                                    onPauseListener.onPause(AudioPlayer.this,corePlayer.getContentPosition(),getPercent());
                                }
                            }
                        }
                    }
                });

            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        // Fires only when loading starts or stops, not continuously. It reports
                        // the buffered position and ExoPlayer's 0–100 buffered percentage.
                        if (onBufferingUpdateListener!=null){
                            onBufferingUpdateListener.onBufferingUpdate(AudioPlayer.this,corePlayer.getBufferedPosition(),corePlayer.getBufferedPercentage());

                        }
                    }

                });
            }
        });

        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onIsPlayingChanged(boolean isPlaying) {
                        // Reads the progressUpdater field on every change, so the task that
                        // setUpdateInterval installed is the one started or cancelled.
                        if (isPlaying){
                            progressUpdater.start();
                        }else{
                            progressUpdater.cancel();
                        }
                    }
                });
            }
        });

        // Both start false, so playback begins only through start() once ready, or after
        // setStartOnPrepared(true).
        startOnPrepared=false;
        corePlayer.setPlayWhenReady(false);

    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * The running task, if any, is replaced at once by one with the new interval.
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
        // The old task is cancelled before the field is overwritten, since nothing else keeps a
        // reference to cancel later.
        progressUpdater.cancel();
        progressUpdater=new RepeatTask(getProgressUpdateRunnable(),0L,updateInterval);
        // The new task starts here only if audio is already playing; otherwise the isPlaying
        // listener starts it when playback begins.
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                if (corePlayer.isPlaying()){
                    progressUpdater.start();
                }
            }
        });
    }

    /**
     * Each tick checks for a listener on the task's own thread, then posts the callback to the
     * main handler, where the position and percent are read from the player.
     */
    private Runnable getProgressUpdateRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (onProgressUpdateListener!=null){
                    SyncHandler.mainThreadHandler(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdateListener.onProgressUpdate(AudioPlayer.this,corePlayer.getCurrentPosition(),getPercent());
                        }
                    });
                }
            }
        };
    }

    /**
     * Acts only in STATE_READY; in the idle, buffering or ended state the call is dropped, not
     * queued. The resulting playWhenReady change is what fires onPause.
     */
    public void pause(){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                if (corePlayer.getPlaybackState()==Player.STATE_READY){
                    corePlayer.setPlayWhenReady(false);
                }
            }
        });

    }

    /**
     * Same READY-only rule as pause: calling this before the source is ready does nothing, so
     * setStartOnPrepared is the way to play as soon as loading finishes.
     */
    public void start(){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                if (corePlayer.getPlaybackState()==Player.STATE_READY){
                    corePlayer.setPlayWhenReady(true);
                }
            }
        });
    }

    /**
     * The position goes straight to ExoPlayer, in milliseconds. isSeeking is set after the seek is
     * issued and cleared in onSeekProcessed. The seek-start listener gets the content position
     * read right after the seek call.
     */
    public void seekTo(final long position){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                corePlayer.seekTo(position);
                isSeeking=true;
                if (onSeekStartListener!=null){
                    onSeekStartListener.onSeekStart(AudioPlayer.this,corePlayer.getContentPosition(),getPercent());
                }
            }
        });

    }

    /**
     * Set by the first READY event after a source is prepared; cleared by reset, setDataSource and
     * setDashDataSource.
     */
    private boolean prepared;

    /**
     * stop(true) drops the loaded source and position, so a new data source is needed before
     * start() has any effect. prepared is cleared so the next READY fires onPrepared again.
     */
    public void reset(){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                prepared=false;
                corePlayer.stop(true);
                if (onResetListener != null){
                    onResetListener.onReset(AudioPlayer.this);
                }
            }
        });

    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The progress task is cancelled first so no later tick reads the released player.
     */
    public void release(){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                progressUpdater.cancel();
                corePlayer.release();
                if (onReleaseListener!=null){
                    onReleaseListener.onRelease();
                }
            }
        });

    }

    /**
     * Unlike the other commands, this applies playWhenReady at once on the calling thread, so it
     * also affects a source already loaded. Each later setDataSource or setDashDataSource applies
     * the value again.
     */
    public void setStartOnPrepared(boolean startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
        corePlayer.setPlayWhenReady(startOnPrepared);
    }

    /**
     * Prepares a progressive (single-file) source. prepared is cleared before prepare, so
     * onPrepared fires when this source reaches READY.
     */
    public void setDataSource(final Uri dataSourceUri){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                        contextProvider.getContext(), Util.getUserAgent(contextProvider.getContext(), getClass().getName()));
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(dataSourceUri);
                prepared=false;
                corePlayer.prepare(mediaSource);
                corePlayer.setPlayWhenReady(startOnPrepared);
            }
        });

    }

    /**
     * Same flow as setDataSource, but the URI must point at a DASH manifest.
     */
    public void setDashDataSource(final Uri manifestUri){
        SyncHandler.mainThreadHandler(new Runnable() {
            @Override
            public void run() {
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                        contextProvider.getContext(), Util.getUserAgent(contextProvider.getContext(), getClass().getName()));

                DashMediaSource mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource( manifestUri);
                //准备新的数据源
                prepared=false;
                corePlayer.prepare(mediaSource);
                corePlayer.setPlayWhenReady(startOnPrepared);
            }
        });

    }

    /**
     * Reads the player directly on the calling thread, unlike the posted commands.
     */
    public long getProgress(){
        return corePlayer.getCurrentPosition();
    }

    /**
     * ExoPlayer returns C.TIME_UNSET, a negative value, while the duration is unknown.
     */
    public long getDuration(){
        return corePlayer.getDuration();
    }

    /**
     * Gives the truncated whole percent of position over duration, or -1 while the duration is not
     * positive. Example: 59,999 of 180,000 gives 33.33, cut to 33.
     */
    public int getPercent(){
        return corePlayer.getDuration()>0?
                (int)((double)corePlayer.getCurrentPosition()/(double)corePlayer.getDuration() *100):-1;
    }

    public boolean isPlaying(){
        return corePlayer.isPlaying();
    }

    public int getAudioSessionId(){
        return corePlayer.getAudioSessionId();
    }

    public boolean isSeeking() {
        return isSeeking;
    }

    /**
     * A buffered position in the same units as getProgress, not a percentage.
     */
    public long getBufferingProgress() {
        return corePlayer.getBufferedPosition();
    }
    /**
     * 播放完成监听器
     */
    private OnCompletionListener onCompletionListener;

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener onSeekCompletionListener) {
        this.onSeekCompletionListener = onSeekCompletionListener;
    }

    /**
     * 跳转播放监听器
     */
    private OnSeekCompletionListener onSeekCompletionListener;

    /**
     * 准备完成监听器
     */
    private OnPreparedListener onPreparedListener;

    /**
     * 缓冲监听器
     */
    private OnBufferingUpdateListener onBufferingUpdateListener;

    /**
     * 出错监听器
     */
    private OnErrorListener onErrorListener;

    /**
     * 暂停监听器
     */
    private OnPauseListener onPauseListener;

    /**
     * 开始监听器
     */
    private OnStartListener onStartListener;

    /**
     * 重置播放器监听器
     */
    private OnResetListener onResetListener;

    /**
     * 释放播放器监听器
     */
    private OnReleaseListener onReleaseListener;

    /**
     * 开始跳转监听器
     */
    private OnSeekStartListener onSeekStartListener;


    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
        this.onProgressUpdateListener = onProgressUpdateListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void setOnPauseListener(OnPauseListener onPauseListener){
        this.onPauseListener=onPauseListener;
    }

    public void setOnStartListener(OnStartListener onStartListener) {
        this.onStartListener = onStartListener;
    }

    public void setOnResetListener(OnResetListener onResetListener) {
        this.onResetListener = onResetListener;
    }

    public void setOnReleaseListener(OnReleaseListener onReleaseListener) {
        this.onReleaseListener = onReleaseListener;
    }

    public void setOnSeekStartListener(OnSeekStartListener onSeekStartListener) {
        this.onSeekStartListener = onSeekStartListener;
    }

    public interface OnCompletionListener{
        void onCompletion(AudioPlayer audioPlayer);
    }

    public interface OnPreparedListener{
        void onPrepared(AudioPlayer audioPlayer);
    }

    /**
     * bufferedProgress is a position; percent is ExoPlayer's own buffered percentage.
     */
    public interface OnBufferingUpdateListener{
        void onBufferingUpdate(AudioPlayer audioPlayer, long bufferedProgress, int percent);
    }

    /**
     * Delivered on the main handler at each update interval while playing; percent follows
     * getPercent, so it can be -1.
     */
    public interface OnProgressUpdateListener{
        void onProgressUpdate(AudioPlayer audioPlayer, long progress, int percent);
    }

    /**
     * Receives the ExoPlaybackException reported by the player.
     */
    public interface OnErrorListener{
        void onError(Exception exception);
    }

    public interface OnPauseListener{
        void onPause(AudioPlayer audioPlayer, long progress, int percent);
    }

    public interface OnStartListener{
        void onStart(AudioPlayer audioPlayer, long progress, int percent);
    }

    public interface OnResetListener{
        void onReset(AudioPlayer audioPlayer);
    }

    /**
     * Called after the player has been released, with no player argument.
     */
    public interface OnReleaseListener{
        void onRelease();
    }

    public interface OnSeekStartListener{
        void onSeekStart(AudioPlayer audioPlayer, long progress, int percent);
    }

    /**
     * Fired from onSeekProcessed with the position reached and its percent.
     */
    public interface OnSeekCompletionListener{
        void onSeekCompletion(AudioPlayer audioPlayer, long progress, int percent);
    }

    /**
     * Keeps the constructor's context for building the data source factories in setDataSource and
     * setDashDataSource.
     */
    interface ContextProvider{
        Context getContext();
    }
}
