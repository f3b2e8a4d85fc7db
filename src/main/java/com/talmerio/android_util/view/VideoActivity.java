/*
 * Full-screen host for VideoFragment. On first creation it hands the intent's data URI to the
 * fragment. With no URI it finishes at once with result code RESULT_ERROR, and back always
 * finishes it.
 */
package com.talmerio.android_util.view;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.talmerio.android_util.R;

public class VideoActivity extends AppCompatActivity {

    /**
     * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), that tells the
     * caller no video URI was supplied.
     */
    private static final int RESULT_ERROR = 2;

    private VideoFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentVideo);
        // Runs only on a fresh start; after a recreation the URI is not handed to the fragment
        // again.
        if(savedInstanceState == null) {
            Uri uri = getIntent().getData();
            if(uri != null) {
                videoFragment.setVideoSource(uri);
            }
            else {
                setResult(RESULT_ERROR);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
