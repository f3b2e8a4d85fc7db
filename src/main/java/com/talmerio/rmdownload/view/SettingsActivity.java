/*
 * Shows the settings layout inside the dark-mode base activity; MainActivity opens it from the
 * menu key and the settings menu item.
 */
package com.talmerio.rmdownload.view;

import android.os.Bundle;

import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.rmdownload.R;

public class SettingsActivity extends DarkModeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);
    }
}
