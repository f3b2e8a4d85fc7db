/*
 * Robolectric tests for the settings and about screens: the download-format list, the dark-mode
 * switch and the new theme on each screen, the download-folder picker, and the link, share, mail
 * and rating actions on the about screen. setUp reads the default shared preferences and grants
 * the storage permissions before each test. fragment finds the SettingsFragment by its container
 * id, and chosen unwraps the intent from the next chooser the about screen starts.
 */
package com.talmerio.rmdownload.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.talmerio.darkmode.DarkMode;
import com.talmerio.rmdownload.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Looked up again after each recreation, since a recreated activity holds a new fragment.
     */
    private static SettingsFragment fragment(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentSettings);
    }

    @Test
    public void formatListFallsBackToM4A() {
        // A stored value of FLAC must be read back as M4A when the screen opens; the list holds
        // three entries.
        preferences.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_download_format), "FLAC").apply();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference format = fragment(activity).findPreference(activity.getString(R.string.pref_key_download_format));
        assertEquals("M4A", format.getValue());
        assertEquals(3, format.getEntries().length);
    }

    @Test
    public void darkModeSwitchesEveryScreen() {
        // The main screen is created, then paused and stopped, so it sits behind the settings
        // screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity before = settings.get();

        // After the click and an idle, the controller holds a new SettingsActivity instance, and
        // that new instance uses the dark theme.
        fragment(before).findPreference(before.getString(R.string.pref_key_dark_mode)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DarkMode.isEnabled(before));
        SettingsActivity after = settings.get();
        assertNotSame(before, after);
        assertTrue(DarkMode.checkTheme(after));

        // The main screen follows on return
        MainActivity oldMain = main.get();
        // Restarting and resuming the stopped main screen must give a new instance that uses the
        // dark theme.
        main.restart().resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(oldMain, main.get());
        assertTrue(DarkMode.checkTheme(main.get()));

        // A second click turns dark mode off, and the screen the controller now holds must match
        // the theme again.
        fragment(after).findPreference(after.getString(R.string.pref_key_dark_mode)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DarkMode.isEnabled(after));
        assertTrue(DarkMode.checkTheme(settings.get()));
    }

    @Test
    public void downloadFolderIsStoredOnlyWhenUsable() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String key = activity.getString(R.string.pref_key_download_dir);
        // The folder exists, but the first pick returns its child "missing", which is never
        // created, so nothing is stored and the err_invalid_dir toast shows.
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();

        fragment(activity).findPreference(key).performClick();
        // The click must start the document-tree picker for a result; receiveResult then hands a
        // file URI back as if picked.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "missing"))));
        assertNull(preferences.getString(key, null));
        assertEquals(activity.getString(R.string.err_invalid_dir), ShadowToast.getTextOfLatestToast());

        fragment(activity).findPreference(key).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        // A usable folder is stored as its URI string.
        assertEquals(Uri.fromFile(folder).toString(), preferences.getString(key, null));
    }

    @Test
    public void aboutShowsVersionAndOpensEachTarget() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text on the screen must read 1.9.
        assertEquals("1.9", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());

        // Each link click must start a chooser that wraps an intent whose data is the URL from the
        // matching string resource.
        activity.findViewById(R.id.layTerms).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.terms_conditions_url)), chosen(activity).getData());
        activity.findViewById(R.id.layPrivacy).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.privacy_policy_url)), chosen(activity).getData());
        activity.findViewById(R.id.layFacebook).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.facebook_url)), chosen(activity).getData());

        // Share sends the google_play_url string as EXTRA_TEXT with ACTION_SEND.
        activity.findViewById(R.id.layShareApp).performClick();
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.google_play_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // For a mailto URI the scheme-specific part is the address itself, so it must equal
        // developer_email.
        activity.findViewById(R.id.layContactUs).performClick();
        Intent mail = chosen(activity);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getData().getSchemeSpecificPart());

        // Rating starts the market URI for this package directly, with no chooser around it.
        activity.findViewById(R.id.layRateUs).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getData().toString());
    }

    /**
     * Takes the next started activity, checks that it is a chooser, and returns the intent in its
     * EXTRA_INTENT; each click is read by exactly one call.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
