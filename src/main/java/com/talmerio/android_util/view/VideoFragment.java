/*
 * Plays one video in a VideoView with a media controller, showing a wait dialog from the moment a
 * source is set until the player is prepared. setVideoSource must run after onCreateView has built
 * the views; the prepared listener then dismisses the dialog and starts playback. Cancelling the
 * wait dialog or dismissing the error alert finishes the host activity. The view's layout follows
 * orientation both at creation and in onConfigurationChanged, and the instance is retained across
 * activity recreation.
 */
package com.talmerio.android_util.view;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talmerio.android_util.R;

public class VideoFragment extends Fragment {

    private View view;
    private VideoView videoView;
    /**
     * Created anew in each onCreateView; shown by setVideoSource and dismissed once preparation
     * completes.
     */
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container);
        videoView = view.findViewById(R.id.videoView);
        waitDialog = new WaitDialog(getActivity());
        waitDialog.setColor(getResources().getColor(R.color.colorAccent));
        // Back cancels the wait, which finishes the activity; touches outside the dialog do not.
        waitDialog.setCancelable(true);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        videoView.setMediaController(new MediaController(getContext()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                waitDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only extra is matched and what is ignored: extra == MEDIA_ERROR_IO gives
                // "MEDIA_ERROR_IO", while any code not listed stays MEDIA_ERROR_UNKNOWN.
                String errorMessage = "MEDIA_ERROR_UNKNOWN";
                if(extra == MediaPlayer.MEDIA_ERROR_IO) {
                    errorMessage = "MEDIA_ERROR_IO";
                }
                else if(extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                    errorMessage = "MEDIA_ERROR_MALFORMED";
                }
                else if(extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    errorMessage = "MEDIA_ERROR_TIMED_OUT";
                }
                else if(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    errorMessage = "MEDIA_ERROR_UNSUPPORTED";
                }
                else if(extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                    errorMessage = "MEDIA_ERROR_SYSTEM";
                }
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        })
                        .setCancelable(true)
                        .show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        // Portrait takes full width with height from the content; landscape takes full height with
        // width from the content, the same rule as onConfigurationChanged.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    void setVideoSource(Uri uri) {
        // Before onCreateView has run, videoView is null, so the URI is dropped and no dialog is
        // shown.
        if(videoView != null) {
            waitDialog.show();
            videoView.setVideoURI(uri);
        }
    }

    @Override
    public void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives activity recreation, but onCreateView still runs again and
        // rebuilds the views and the wait dialog.
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the host handles the configuration change itself; it repeats the
        // orientation layout rule from onCreateView.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            videoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
