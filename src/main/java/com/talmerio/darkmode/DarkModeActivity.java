package com.talmerio.darkmode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DarkModeActivity extends AppCompatActivity {

    /**
     * The style that DarkMode.applyTheme last set.
     */
    int appliedThemeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call setContentView after this so the chosen theme takes effect.
        DarkMode.applyTheme(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A preference changed on another screen recreates this activity with the new theme on
        // return.
        recreateIfThemeChanges();
    }

    public void recreateIfThemeChanges() {
        if(!DarkMode.checkTheme(this)) {
            recreate();
        }
    }

    /**
     * Overriding this method determines if the activity with the current theme will have a translucent background
     * @return boolean if the current activity will have a translucent background
     */

    protected boolean isTranslucent() {
        return false;
    }
}
