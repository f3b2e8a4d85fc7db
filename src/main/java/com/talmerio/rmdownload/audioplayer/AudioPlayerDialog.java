/*
 * Shows a playback-control dialog over an AudioPlayerActivity and turns each user action into a
 * command intent for AudioPlayerService. Buttons and the seek bar never drive the player directly.
 * They read its state through activity.getAudioPlayerService(), then send a COMMAND extra with
 * ContextCompat.startForegroundService. Player state comes back through the Callbacks object built
 * in the constructor and handed out by getCallbacks. Those callbacks and applyAudioPlayer redraw
 * the same views. Views are bound only in onCreate, so every view access is null-guarded, and
 * setLoading and setReady switch between the spinner and the controls.
 */
package com.talmerio.rmdownload.audioplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.view.AudioPlayerActivity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AudioPlayerDialog extends AppCompatDialog{

    private Button btnPlay;
    private Button btnPause;
    private Button btnNext;
    private Button btnPrev;
    private TextView txtTimeElapse;
    private TextView txtTimeTotal;
    private IndicatorSeekBar skbAudioProgress;
    private IndicatorSeekBar skbBufferProgress;
    private LinearLayout layControls;
    private FrameLayout laySeekBar;
    private ProgressBar pbLoad;
    private TextView txtFileName;
    private Button btnClose;
    private Button btnDismiss;
    private AudioPlayerActivity activity;
    /**
     * True while the user's finger is on the audio seek bar. Progress and completion callbacks
     * then leave the thumb and the elapsed text alone, so they don't jump under the finger.
     */
    private boolean barTouch;
    /**
     * Thumb position captured when a drag starts, in the same millisecond scale as the bar. It is
     * restored if the drag ends without a seek command being sent.
     */
    private long currentSeek;
    /**
     * Wall-clock millis of the last accepted play tap, used as a one-second debounce. Only the
     * play handler writes it, but pause also reads it. For example, after a play accepted at 5000,
     * a pause tap at 5800 is dropped and one at 6001 goes through.
     */
    private long playPauseButtonPressedTime;
    /**
     * Kept so that onCreate can apply the requested nav-button visibility when withNavButtons(...)
     * was called before the views existed.
     */
    private boolean withNavButtons;

    private AudioPlayerService.Callbacks callbacks;

    public AudioPlayerDialog(AudioPlayerActivity activity){
        super(activity);
        this.activity = activity;
        barTouch = false;
        withNavButtons = false;

        // These callbacks only touch views. Each access is null-checked because the service may
        // report events before onCreate has bound the views.
        callbacks = new AudioPlayerService.Callbacks() {
            @Override
            public void onCompletion(AudioPlayer audioPlayer) {
                // Unless the user is dragging, the thumb and elapsed time return to zero. Play is
                // shown so the track can be started again.
                if (!barTouch){
                    if (skbAudioProgress != null)
                        skbAudioProgress.setProgress(0);
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(0));
                }
                if (btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if (btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepared(AudioPlayer audioPlayer, boolean havePlayList, boolean haveNext, boolean havePrev) {
                // Duration is in milliseconds. Both bars take it unscaled as their max so that
                // progress and buffering values can be set directly, and only the text is divided
                // by 1000. For example, 185000 becomes "03:05".
                long duration = audioPlayer.getDuration();
                if (btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if (btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
                if (skbAudioProgress != null)
                    skbAudioProgress.setMax(duration);
                if (skbAudioProgress != null)
                    skbAudioProgress.setProgress(0);
                if (skbBufferProgress != null)
                    skbBufferProgress.setMax(duration);
                if (skbBufferProgress != null)
                    skbBufferProgress.setProgress(0);
                if (txtTimeTotal != null)
                    txtTimeTotal.setText(formatTime(duration/1000));
                if (txtFileName != null && activity.getAudioPlayerService().getCurrentSource() != null)
                    txtFileName.setText(activity.getAudioPlayerService().getCurrentSource().getName());
                if (txtTimeElapse != null)
                    txtTimeElapse.setText(formatTime(0));
                if (btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if (btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
                // The havePlayList flag decides whether next/prev are visible at all. Their
                // enabled state is read from the service's haveNext()/havePrev().
                if (havePlayList){
                    if (btnNext != null)
                        btnNext.setVisibility(View.VISIBLE);
                    if (btnPrev != null)
                        btnPrev.setVisibility(View.VISIBLE);
                    if (activity.getAudioPlayerService().haveNext()){
                        if (btnNext != null)
                            btnNext.setEnabled(true);
                    }else{
                        if (btnNext != null)
                            btnNext.setEnabled(false);
                    }
                    if (activity.getAudioPlayerService().havePrev()){
                        if (btnPrev != null)
                            btnPrev.setEnabled(true);
                    }else{
                        if (btnPrev != null)
                            btnPrev.setEnabled(false);
                    }
                } else{
                    if (btnNext != null)
                        btnNext.setEnabled(false);
                    if (btnPrev != null)
                        btnPrev.setEnabled(false);
                    if (btnNext != null)
                        btnNext.setVisibility(View.INVISIBLE);
                    if (btnPrev != null)
                        btnPrev.setVisibility(View.INVISIBLE);
                }
                // Reveals the name, controls and seek bar that setLoading hid when a source was
                // requested or next/prev was tapped.
                setReady();
            }

            @Override
            public void onStart(AudioPlayer audioPlayer) {
                if (btnPause != null)
                    btnPause.setVisibility(View.VISIBLE);
                if (btnPlay != null)
                    btnPlay.setVisibility(View.GONE);
            }

            @Override
            public void onPause(AudioPlayer audioPlayer) {
                if (btnPause != null)
                    btnPause.setVisibility(View.GONE);
                if (btnPlay != null)
                    btnPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSeek(AudioPlayer audioPlayer) {
                if (txtTimeElapse != null){
                    // Only the elapsed text is refreshed after a seek, from the player's own
                    // position. The thumb is already where the user released it.
                    txtTimeElapse.setText(formatTime(audioPlayer.getProgress()/1000));
                }
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onProgressUpdate(AudioPlayer audioPlayer, long progress, int percentage) {
                // On every tick, max, total time and file name are re-applied alongside the
                // position. This means these views match the player even when the dialog did not
                // receive onPrepared for the current track.
                long duration = audioPlayer.getDuration();
                if (!barTouch){
                    if (skbAudioProgress != null)
                        skbAudioProgress.setProgress(progress);
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(progress/1000));
                }
                if (skbAudioProgress != null)
                    skbAudioProgress.setMax(duration);
                if (skbBufferProgress != null)
                    skbBufferProgress.setMax(duration);
                if (txtTimeTotal != null)
                    txtTimeTotal.setText(formatTime(duration/1000));
                if (txtFileName != null && activity.getAudioPlayerService().getCurrentSource() != null)
                    txtFileName.setText(activity.getAudioPlayerService().getCurrentSource().getName());
            }

            @Override
            public void onBufferingUpdate(AudioPlayer audioPlayer, long progress, int percentage) {
                // The buffer bar shares the audio bar's millisecond scale, so the buffered
                // position can be set as is.
                if (skbBufferProgress != null)
                    skbBufferProgress.setProgress(progress);
            }

            @Override
            public void onNavigate(AudioPlayer audioPlayer, boolean haveNext, boolean havePrev) {
                // Enables or disables the buttons from the flags passed by the service. Visibility
                // is left as onPrepared or applyAudioPlayer set it.
                if (haveNext){
                    if (btnNext != null)
                        btnNext.setEnabled(true);
                }else{
                    if (btnNext != null)
                        btnNext.setEnabled(false);
                }
                if (havePrev){
                    if (btnPrev != null)
                        btnPrev.setEnabled(true);
                }else{
                    if (btnPrev != null)
                        btnPrev.setEnabled(false);
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The dialog has no title bar. Window features have to be requested before setContentView,
        // so this call must stay ahead of it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog cancels it. Cancelling goes through the cancel listener
        // below, so it also finishes the host activity.
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.audioplayer_layout);
        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        btnNext = findViewById(R.id.btnNext);
        btnPrev = findViewById(R.id.btnPrev);
        txtTimeElapse = findViewById(R.id.txtTimeElap);
        txtTimeTotal = findViewById(R.id.txtTimeTotal);
        skbAudioProgress = findViewById(R.id.skbAudioProgress);
        skbBufferProgress = findViewById(R.id.skbBufferProgress);
        txtFileName = findViewById(R.id.txtFileName);
        pbLoad = findViewById(R.id.pbLoad);
        layControls = findViewById(R.id.layControls);
        laySeekBar = findViewById(R.id.laySeekBar);
        btnClose = findViewById(R.id.btnClose);
        btnDismiss = findViewById(R.id.btnDismiss);

        // Back, an outside touch and btnDismiss all end the dialog and the activity but send
        // nothing to the service, so playback continues. Only btnClose also resets the service.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismissFinish();
            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissFinish();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 1000 ms window below is measured on wall-clock time from Calendar.
                Calendar calendar = Calendar.getInstance();
                long timestamp = calendar.getTimeInMillis();
                if (timestamp > playPauseButtonPressedTime + 1000){
                    playPauseButtonPressedTime = timestamp;
                    if (activity.getAudioPlayerService() != null){
                        AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                        // Play is sent only for a prepared, idle, non-seeking player. The buttons
                        // are not swapped here; they flip when the service calls onStart.
                        if (!audioPlayer.isPrepared() || audioPlayer.isSeeking() || audioPlayer.isPlaying()){
                            return;
                        }

                        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                        intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_CURRENT);
                        ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
                    }
                }
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                long timestamp = calendar.getTimeInMillis();
                // Pause is refused within one second of the last accepted play. It does not update
                // the timestamp itself.
                if (timestamp <= playPauseButtonPressedTime + 1000){
                    return;
                }

                if (activity.getAudioPlayerService() != null){
                    AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                    // Pause is sent only while the player is prepared, not seeking and actually
                    // playing. The button swap waits for onPause.
                    if (!audioPlayer.isPrepared() || audioPlayer.isSeeking() || !audioPlayer.isPlaying()){
                        return;
                    }

                    Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                    intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PAUSE);
                    ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
                }
            }
        });

        skbAudioProgress.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams){
                // While dragging, only the elapsed text previews the target time. No command is
                // sent until the finger lifts.
                if (activity.getAudioPlayerService() != null && activity.getAudioPlayerService().getAudioPlayer().isPrepared()){
                    long progress = seekParams.progress;
                    if (txtTimeElapse != null){
                        txtTimeElapse.setText(formatTime(progress/1000));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar indicatorSeekBar){
                barTouch = true;
                // Remembers where the thumb started, so the drag can be undone.
                currentSeek = indicatorSeekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar indicatorSeekBar){
                barTouch = false;
                if (activity.getAudioPlayerService() != null){
                    AudioPlayer audioPlayer = activity.getAudioPlayerService().getAudioPlayer();
                    // A seek can't be applied while the player is unprepared or still seeking, so
                    // the thumb snaps back to where the drag began.
                    if (!audioPlayer.isPrepared() || audioPlayer.isSeeking()){
                        skbAudioProgress.setProgress(currentSeek);
                        return;
                    }
                    // The bar's value is already in milliseconds and is passed unchanged as the
                    // seek target.
                    long progress = indicatorSeekBar.getProgress();
                    Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                    intent.putExtra(AudioPlayerService.PARAM_SEEK_TARGET, progress);
                    intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_SEEK);
                    ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
                }else{
                    skbAudioProgress.setProgress(currentSeek);
                    return;
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Next and prev send their command without checking player state. The controls
                // hide via setLoading until onPrepared for the new track calls setReady.
                Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_NEXT);
                ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
                setLoading();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
                intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_PREV);
                ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
                setLoading();
            }
        });

        // Applies any visibility chosen through withNavButtons(...) before the views were created.
        if (withNavButtons){
            if (btnNext != null)
                btnNext.setVisibility(View.VISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.VISIBLE);
        }else{
            if (btnNext != null)
                btnNext.setVisibility(View.INVISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    /**
     * The dialog and its host activity close together. Dismissing without finishing would leave an
     * empty activity behind.
     */
    public void dismissFinish(){
        super.dismiss();
        activity.finish();
    }

    public void close(){
        // Asks the service to reset, clears every view to its empty state, then closes the dialog
        // and the activity.
        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_RESET);
        ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
        resetUI();
        dismissFinish();
    }

    /**
     * Returns every view to the "no track" state: zero-length bars, 00:00 times, blank name, play
     * shown and nav hidden. The seek anchor and the debounce timestamp are also cleared, so the
     * next play tap is not blocked.
     */
    private void resetUI(){
        if (skbAudioProgress != null)
            skbAudioProgress.setMax(0);
        if (skbAudioProgress != null)
            skbAudioProgress.setProgress(0);
        if (skbBufferProgress != null)
            skbBufferProgress.setMax(0);
        if (skbBufferProgress != null)
            skbBufferProgress.setProgress(0);
        if (txtTimeTotal != null)
            txtTimeTotal.setText(formatTime(0));
        if (txtFileName != null)
            txtFileName.setText("");
        if (txtTimeElapse != null)
            txtTimeElapse.setText(formatTime(0));
        if (btnPause != null)
            btnPause.setVisibility(View.GONE);
        if (btnPlay != null)
            btnPlay.setVisibility(View.VISIBLE);
        if (btnNext != null)
            btnNext.setEnabled(false);
        if (btnPrev != null)
            btnPrev.setEnabled(false);
        if (btnNext != null)
            btnNext.setVisibility(View.INVISIBLE);
        if (btnPrev != null)
            btnPrev.setVisibility(View.INVISIBLE);
        currentSeek = 0;
        playPauseButtonPressedTime = 0;
    }

    @Override
    public void show(){
        // The dialog opens only once the activity has a service; otherwise the call does nothing.
        // It then syncs the views with whatever the player is currently doing.
        if (activity.getAudioPlayerService() != null){
            super.show();
            applyAudioPlayer(activity.getAudioPlayerService().getAudioPlayer());
        }
    }

    public boolean haveSource(){
        // True when the service has a current source. The service must already be available,
        // because its result is dereferenced without a check.
        return activity.getAudioPlayerService().getCurrentSource() == null ? false : true;
    }

    public void show(AudioSource source){
        // The play command goes out before the dialog appears. resetUI then wipes the previous
        // track's data, and setLoading shows the spinner until onPrepared arrives.
        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE, source);
        intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_SOURCE);
        ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
        super.show();
        resetUI();
        setLoading();
    }

    public void show(ArrayList<AudioSource> audioSources, int index){
        // Same flow as the single-source overload, but the whole list and the starting index go to
        // the service, which then drives next/prev availability.
        Intent intent = new Intent(activity.getApplicationContext(), AudioPlayerService.class);
        intent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE_LIST, audioSources);
        intent.putExtra(AudioPlayerService.PARAM_AUDIO_SOURCE_LIST_INDEX, index);
        intent.putExtra(AudioPlayerService.COMMAND, AudioPlayerService.COMMAND_PLAY_LIST);
        ContextCompat.startForegroundService(activity.getApplicationContext(), intent);
        super.show();
        resetUI();
        setLoading();
    }

    /**
     * Loading state: the spinner replaces the file name, the control row and the seek bar. The
     * hidden views use INVISIBLE so the layout keeps its size.
     */
    public void setLoading(){
        if (txtFileName != null)
            txtFileName.setVisibility(View.INVISIBLE);
        if (pbLoad != null)
            pbLoad.setVisibility(View.VISIBLE);
        if (layControls != null)
            layControls.setVisibility(View.INVISIBLE);
        if (laySeekBar != null)
            laySeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Ready state, the reverse of setLoading. The spinner is removed with GONE and everything else
     * becomes visible.
     */
    public void setReady(){
        if (txtFileName != null)
            txtFileName.setVisibility(View.VISIBLE);
        if (pbLoad != null)
            pbLoad.setVisibility(View.GONE);
        if (layControls != null)
            layControls.setVisibility(View.VISIBLE);
        if (laySeekBar != null)
            laySeekBar.setVisibility(View.VISIBLE);
    }

    public void applyAudioPlayer(AudioPlayer audioPlayer){
        // Nothing changes without a service or a current source. While the service is verifying,
        // the spinner is shown. A player that is neither verifying nor prepared leaves the views
        // as they are, such as the loading state set by show(source).
        if (activity.getAudioPlayerService() != null && activity.getAudioPlayerService().getCurrentSource() != null){
            if (activity.getAudioPlayerService().isVerifying()){
                setLoading();
            }else{
                // Rebuilds the whole prepared-state display from the player at once, including
                // buffered progress and whether play or pause should be visible. This lets a
                // reopened dialog match a track that is already playing.
                if (audioPlayer.isPrepared()){
                    if (txtFileName != null)
                        txtFileName.setText(activity.getAudioPlayerService().getCurrentSource().getName());
                    if (txtTimeTotal != null)
                        txtTimeTotal.setText(formatTime(audioPlayer.getDuration()/1000));
                    if (txtTimeElapse != null)
                        txtTimeElapse.setText(formatTime(audioPlayer.getProgress()/1000));
                    if (skbAudioProgress != null)
                        skbAudioProgress.setMax(audioPlayer.getDuration());
                    if (skbAudioProgress != null)
                        skbAudioProgress.setProgress(audioPlayer.getProgress());
                    if (skbBufferProgress != null)
                        skbBufferProgress.setMax(audioPlayer.getDuration());
                    if (skbBufferProgress != null)
                        skbBufferProgress.setProgress(audioPlayer.getBufferingProgress());
                    if (audioPlayer.isPlaying()){
                        if (btnPause != null)
                            btnPause.setVisibility(View.VISIBLE);
                        if (btnPlay != null)
                            btnPlay.setVisibility(View.GONE);
                    }else{
                        if (btnPause != null)
                            btnPause.setVisibility(View.GONE);
                        if (btnPlay != null)
                            btnPlay.setVisibility(View.VISIBLE);
                    }
                    // As in onPrepared, playlist presence controls visibility and the service's
                    // haveNext()/havePrev() control enabled state.
                    if (activity.getAudioPlayerService().havePlayList()){
                        if (btnNext != null)
                            btnNext.setVisibility(View.VISIBLE);
                        if (btnPrev != null)
                            btnPrev.setVisibility(View.VISIBLE);
                        if (activity.getAudioPlayerService().haveNext()){
                            if (btnNext != null)
                                btnNext.setEnabled(true);
                        }else{
                            if (btnNext != null)
                                btnNext.setEnabled(false);
                        }
                        if (activity.getAudioPlayerService().havePrev()){
                            if (btnPrev != null)
                                btnPrev.setEnabled(true);
                        }else{
                            if (btnPrev != null)
                                btnPrev.setEnabled(false);
                        }
                    } else{
                        if (btnNext != null)
                            btnNext.setEnabled(false);
                        if (btnPrev != null)
                            btnPrev.setEnabled(false);
                        if (btnNext != null)
                            btnNext.setVisibility(View.INVISIBLE);
                        if (btnPrev != null)
                            btnPrev.setVisibility(View.INVISIBLE);
                    }

                    setReady();
                }
            }
        }
    }

    public void withNavButtons(boolean withNavButtons){
        // The flag is stored for onCreate; the views are updated right away only if they are
        // already bound. A later onPrepared or applyAudioPlayer overrides this visibility based on
        // whether a playlist exists.
        this.withNavButtons = withNavButtons;

        if (withNavButtons){
            if (btnNext != null)
                btnNext.setVisibility(View.VISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.VISIBLE);
        }else{
            if (btnNext != null)
                btnNext.setVisibility(View.INVISIBLE);
            if (btnPrev != null)
                btnPrev.setVisibility(View.INVISIBLE);
        }
    }

    public AudioPlayerService.Callbacks getCallbacks(){
        // Always returns the single instance created in the constructor, so repeated calls share
        // the same view-updating callbacks.
        return callbacks;
    }

    // Formats a duration in seconds as mm:ss
    private String formatTime(long time_sec){
        // Minutes are not capped at 59. For example, 125 gives mins 2 and secs 5, which is
        // "02:05", and 3725 gives "62:05". The Locale.getDefault() argument controls which digits
        // are used.
        long mins = time_sec / 60;
        long secs = time_sec % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
    }
}
