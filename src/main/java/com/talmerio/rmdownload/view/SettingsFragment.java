/*
 * Builds the settings screen from a preference XML resource and wires click handlers for choosing
 * a download folder, toggling dark mode and clearing search history. The download-format list is
 * filled at runtime from DownloadFormats, and a stored format not in that list is replaced with
 * M4A. Choosing a folder is a round trip: the click handler launches DirectoryPicker, or first
 * asks for read/write permissions, and onActivityResult checks the returned folder before saving
 * its URI in the default SharedPreferences that all handlers share.
 */
package com.talmerio.rmdownload.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.talmerio.android_util.AppUtil;
import com.talmerio.android_util.Util;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.filemanager.DirectoryPicker;
import com.talmerio.filemanager.util.FileWrapper;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.download.DownloadFormats;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * onActivityResult compares against this code to recognise the picker's result; results with
     * any other code are ignored there.
     */
    private static final int REQUEST_CODE_DIR_SELECT = 3270;
    /**
     * Passed with the permission request; this fragment does not handle the permission result
     * itself.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 2135;

    private Preference prefDownloadDir;
    private CheckBoxPreference prefDarkMode;
    private Preference prefClearSearchHistory;
    private ListPreference prefDownloadFormat;
    /**
     * Assigned in onCreatePreferences; the click handlers and onActivityResult read it, so they
     * depend on that method having run first.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_preferences);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // findPreference returns null for a key missing from the XML, and the code below assumes
        // all four are present.
        prefDownloadDir = findPreference(getString(R.string.pref_key_download_dir));
        prefClearSearchHistory = findPreference(getString(R.string.pref_key_clear_history));
        prefDownloadFormat = findPreference(getString(R.string.pref_key_download_format));
        prefDarkMode = findPreference(getString(R.string.pref_key_dark_mode));

        // Falls back to M4A when no format has been stored yet.
        String defaultFormat = preferences.getString(getString(R.string.pref_key_download_format), DownloadFormats.M4A);
        String[] formats = DownloadFormats.getFormats();
        // The same array serves as labels and values, so the text shown is exactly the value
        // stored.
        prefDownloadFormat.setEntries(formats);
        prefDownloadFormat.setEntryValues(formats);
        // For example, a stored value that is no longer in the format list makes the list select
        // M4A instead.
        if (Util.arrayContains(formats, defaultFormat))
            prefDownloadFormat.setValue(defaultFormat);
        else
            prefDownloadFormat.setValue(DownloadFormats.M4A);

        prefDownloadDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppUtil.hasRWPermissions(getActivity())) {
                    // With permission granted, the picker opens at the previously saved folder; if
                    // none is saved, the URI passed is null.
                    String dirString = preferences.getString(getString(R.string.pref_key_download_dir), null);
                    Uri uri = dirString != null ? Uri.parse(dirString) : null;

                    DirectoryPicker.choose(SettingsFragment.this, REQUEST_CODE_DIR_SELECT, uri);
                }
                else
                    AppUtil.requestRWPermissions(getActivity(), REQUEST_CODE_PERMISSIONS);
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });

        prefDarkMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((DarkModeActivity)getActivity()).recreateIfThemeChanges();
                return false;
            }
        });

        prefClearSearchHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Clearing is signalled by storing true under the clear-history key; no
                    // history is deleted in this class.
                    editor.putBoolean(getString(R.string.pref_key_clear_history), true);
                    editor.apply();
                    Toasted.showText(getActivity().getApplicationContext(), getString(R.string.search_history_cleared), Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    // Any failure logs the stack trace and shows a generic error toast in place of
                    // the success message.
                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                    Toasted.showText(getActivity().getApplicationContext(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT);
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks, other request codes and a null result Intent are skipped.
        if (requestCode == REQUEST_CODE_DIR_SELECT && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = DirectoryPicker.processUri(getContext(), data);
            FileWrapper fileWrapper = new FileWrapper(getActivity().getApplicationContext(), uri);
            boolean added = false;

            try {
                // The folder is accepted only if it exists and is both readable and writable; if a
                // check throws, added stays false and the folder is rejected.
                added = fileWrapper.exists() && fileWrapper.canRead() && fileWrapper.canWrite();
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }

            // Only an accepted URI is saved; otherwise the previous folder setting is kept and an
            // error toast is shown.
            if (added)
                preferences.edit().putString(getString(R.string.pref_key_download_dir), uri.toString()).apply();
            else
                Toasted.showText(getActivity().getApplicationContext(), getString(R.string.err_invalid_dir), Toast.LENGTH_SHORT);
        }
    }
}
