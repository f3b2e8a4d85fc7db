package com.talmerio.rmdownload.application;

import android.app.Application;

import com.talmerio.adl.ADL;
import com.talmerio.rmdownload.R;

/**
 * The app's Application: reachable through getInstance(), and sets up the downloader library at
 * start.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ADL.getInstance().init(this, getString(R.string.adl_release_url));
    }
}
