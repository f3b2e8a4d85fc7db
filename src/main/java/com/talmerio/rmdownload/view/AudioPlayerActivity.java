/*
 * Hosts the audio player as a dialog over a translucent, title-less screen, while playback lives
 * in AudioPlayerService. The activity binds to the service in onStart and unbinds in onStop. Once
 * connected, it registers callbacks that post every player event to the main-thread handler, which
 * forwards it to the dialog. It then attaches the service's player to the dialog and chooses what
 * to play from the launching intent: a content or file URI from a VIEW action, a play list with a
 * start index, or, with no action, whatever the dialog already holds. Each failure branch shows a
 * toast and calls dismissFinish.
 */
package com.talmerio.rmdownload.view;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.talmerio.android_util.FileUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.util.FileInfo;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.audioplayer.AudioMedia;
import com.talmerio.rmdownload.audioplayer.AudioPlayer;
import com.talmerio.rmdownload.audioplayer.AudioPlayerDialog;
import com.talmerio.rmdownload.audioplayer.AudioPlayerService;
import com.talmerio.rmdownload.audioplayer.AudioSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

public class AudioPlayerActivity extends DarkModeActivity {

    /**
     * These keys form the contract for callers: set the action to ACTION_PLAY_LIST, put a
     * parcelable AudioSource list under PARAM_AUDIO_SOURCE_LIST and put the start position under
     * PARAM_AUDIO_SOURCE_LIST_INDEX.
     */
    public static final String ACTION_PLAY_LIST = "action_play_list";
    public static final String PARAM_AUDIO_SOURCE_LIST = "param_audio_source_list";
    public static final String PARAM_AUDIO_SOURCE_LIST_INDEX = "param_audio_source_list_index";

    /**
     * Saved-state key recording whether the dialog was showing when the activity was torn down.
     */
    private static final String SIS_DIALOG_IS_SHOWING = "SIS_DIALOG_IS_SHOWING";

    private AudioPlayerService audioPlayerService;
    private AudioPlayerDialog audioPlayerDialog;
    /**
     * The service callbacks post onto this main-looper handler, so the dialog's callbacks run on
     * the main thread whatever thread the service reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioPlayerService.ServiceBinder serviceBinder = (AudioPlayerService.ServiceBinder) service;
            audioPlayerService = serviceBinder.getService();
            // Every callback only re-posts its arguments to the matching dialog callback, so the
            // dialog sees events in the order the service raised them.
            audioPlayerService.setCallbacks(new AudioPlayerService.Callbacks() {
                @Override
                public void onCompletion(AudioPlayer audioPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onCompletion(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPrepared(AudioPlayer audioPlayer, boolean hasPlayList, boolean hasNext, boolean hasPrevious) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPrepared(audioPlayer, hasPlayList, hasNext, hasPrevious);
                        }
                    });
                }

                @Override
                public void onStart(AudioPlayer audioPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onStart(audioPlayer);
                        }
                    });
                }

                @Override
                public void onPause(AudioPlayer audioPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onPause(audioPlayer);
                        }
                    });
                }

                @Override
                public void onSeek(AudioPlayer audioPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onSeek(audioPlayer);
                        }
                    });
                }

                @Override
                public void onProgressUpdate(AudioPlayer audioPlayer, long progress, int progressPercent) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onProgressUpdate(audioPlayer, progress, progressPercent);
                        }
                    });
                }

                @Override
                public void onBufferingUpdate(AudioPlayer audioPlayer, long progress, int progressPercent) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onBufferingUpdate(audioPlayer, progress, progressPercent);
                        }
                    });
                }

                @Override
                public void onNavigate(AudioPlayer audioPlayer, boolean hasNext, boolean hasPrevious) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerDialog.getCallbacks().onNavigate(audioPlayer, hasNext, hasPrevious);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An error is forwarded first and then ends the dialog, the same way
                            // the intent-handling failures below end it.
                            audioPlayerDialog.getCallbacks().onError(e);
                            audioPlayerDialog.dismissFinish();
                        }
                    });
                }
            });

            //Connect the initiated media player with the dialog
            audioPlayerDialog.applyAudioPlayer(audioPlayerService.getAudioPlayer());

            // The action is read once and then cleared on the intent, so a later reconnect, such
            // as the next onStart, reaches the final else branch and resumes the current source
            // instead of reloading it.
            Intent intent = getIntent();
            if(intent != null && intent.getAction() != null){
                String action = intent.getAction();
                intent.setAction(null);

                if(action.equals(Intent.ACTION_VIEW)) {
                    Uri fileUri = intent.getData();
                    // The data URI is cleared for the same reason as the action.
                    intent.setData(null);

                    // A URI with no scheme can't be routed to either branch below, so it is
                    // treated as an error.
                    if(fileUri == null || fileUri.getScheme() == null){
                        audioPlayerDialog.dismissFinish();
                        Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                        return;
                    }

                    if (fileUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

                        try {
                            // For a content URI, only the display name is taken from FileInfo;
                            // such a source always plays alone, without navigation buttons.
                            FileInfo fileInfo = FileInfo.createFileInfo(AudioPlayerActivity.this, fileUri);

                            audioPlayerDialog.withNavButtons(false);
                            audioPlayerDialog.show(new AudioSource(fileUri, fileInfo.getName()));

                        }catch (Exception e){
                            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
                            audioPlayerDialog.dismissFinish();
                            Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                        }

                    }else if(fileUri.getScheme().equals(ContentResolver.SCHEME_FILE)){

                        // A file URI opens its sibling files as a play list when possible; a
                        // missing file, an unsupported extension or any scheme other than content
                        // and file ends with an error toast.
                        File newFile = new File(fileUri.getPath());
                        if(newFile.exists()){

                            if(Util.arrayContains(AudioMedia.FILE_EXTENSIONS, FilenameUtils.getExtension(newFile.getName()))) {

                                File fileParentFile = newFile.getParentFile();
                                // The check counts all directory entries, including folders and
                                // non-audio files, so passing it doesn't guarantee a second audio
                                // file; that is checked again after filtering.
                                if(fileParentFile != null && fileParentFile.listFiles() != null && fileParentFile.listFiles().length > 1){

                                    int index = -1;
                                    File[] files = fileParentFile.listFiles();
                                    // The entries are sorted before the list is built, so the play
                                    // order and the start index come from the same order.
                                    Arrays.sort(files, FileUtil.fileComparator());

                                    ArrayList<AudioSource> audioSources = new ArrayList<>();
                                    for (File file :
                                            files) {
                                        // Only supported audio files enter the list. The index is
                                        // taken as the list size just before the opened file is
                                        // added, so it is that file's position among audio files
                                        // only. Example: sorted entries [notes.txt, A, B], with A
                                        // and B supported and B opened, give sources [A, B] and
                                        // index 1.
                                        if (Util.arrayContains(AudioMedia.FILE_EXTENSIONS, FileUtil.getFileExtension(file.getName()))) {
                                            if(file.equals(newFile)){
                                                index = audioSources.size();
                                            }

                                            audioSources.add(new AudioSource(Uri.fromFile(file), file.getName()));
                                        }
                                    }

                                    if (audioSources.size() > 0) {
                                        // The play list is used only when there are at least two
                                        // audio files and the opened one was found. With one audio
                                        // file, or index still -1, the file plays alone.
                                        if (audioSources.size() > 1 && index >= 0 && index < audioSources.size()) {
                                            audioPlayerDialog.withNavButtons(true);
                                            audioPlayerDialog.show(audioSources, index);
                                        } else {
                                            String name = newFile.getName();
                                            audioPlayerDialog.withNavButtons(false);
                                            audioPlayerDialog.show(new AudioSource(fileUri, name));
                                        }
                                    } else {
                                        Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                                        audioPlayerDialog.dismissFinish();
                                    }

                                } else {
                                    // This branch is taken when there is no parent directory, the
                                    // listing is null or the directory has just one entry. The
                                    // file plays alone.
                                    String name = newFile.getName();
                                    audioPlayerDialog.withNavButtons(false);
                                    audioPlayerDialog.show(new AudioSource(fileUri, name));
                                }
                            }else{
                                // Unsupported formats get a long toast instead of the generic
                                // short error.
                                Toasted.showText(getApplicationContext(), getString(R.string.format_not_supported), Toast.LENGTH_LONG);
                                audioPlayerDialog.dismissFinish();
                            }

                        }else{
                            Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                            audioPlayerDialog.dismissFinish();
                        }

                    }else{
                        audioPlayerDialog.dismissFinish();
                        Toasted.showText(getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                    }

                }else if(action.equals(ACTION_PLAY_LIST)){
                    ArrayList<AudioSource> audioSources = intent.getParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST);
                    int startAt = intent.getIntExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);

                    // The activity's own intent is the object read above, so resetting these
                    // extras keeps a later reconnect from replaying the same list.
                    AudioPlayerActivity.this.getIntent().putParcelableArrayListExtra(PARAM_AUDIO_SOURCE_LIST, null);
                    AudioPlayerActivity.this.getIntent().putExtra(PARAM_AUDIO_SOURCE_LIST_INDEX, -1);

                    // The start index must fall inside the list. Example: with three sources,
                    // startAt 0 to 2 plays, while 3 or the default -1 ends the dialog.
                    if(audioSources != null && audioSources.size() > 0 && startAt >= 0 && startAt < audioSources.size()) {
                        audioPlayerDialog.withNavButtons(true);
                        audioPlayerDialog.show(audioSources, startAt);
                    }else{
                        audioPlayerDialog.dismissFinish();
                    }
                }
            } else {
                // With no action, the dialog is reopened only if it already has a source.
                // Navigation buttons then follow whether the service holds a play list.
                if (audioPlayerDialog.haveSource()) {
                    audioPlayerDialog.withNavButtons(audioPlayerService.havePlayList());
                    audioPlayerDialog.show();
                } else {
                    Toasted.showText(getApplicationContext(), getString(R.string.no_source_selected), Toast.LENGTH_SHORT);
                    audioPlayerDialog.dismissFinish();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the service stops calling back into this activity's
            // dialog.
            audioPlayerService.setCallbacks(null);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if it isn't running. Binding in onStart pairs with
        // the unbind in onStop, so each visible period gets one connection.
        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop can run before the connection is made, when audioPlayerService is still null.
        if(audioPlayerService != null) {
            audioPlayerService.setCallbacks(null);
        }
        // The binding from onStart is released even if it has not connected yet.
        unbindService(serviceConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout);

        // A new dialog is made on every onCreate. It gets its player only later, in
        // onServiceConnected.
        audioPlayerDialog = new AudioPlayerDialog(this);

        // The saved flag restores the dialog's visibility from before recreation; on a first start
        // it stays hidden until the service connects.
        if(savedInstanceState != null) {
            if (savedInstanceState.getBoolean(SIS_DIALOG_IS_SHOWING))
                audioPlayerDialog.show();
            else
                audioPlayerDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SIS_DIALOG_IS_SHOWING, audioPlayerDialog.isShowing());
        // The dialog is dismissed before the state is saved; onCreate reads the flag back and
        // shows a dialog again if it was open.
        audioPlayerDialog.dismiss();

        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    /**
     * Returns null until the first connection.
     */
    public AudioPlayerService getAudioPlayerService() {
        return audioPlayerService;
    }
}
