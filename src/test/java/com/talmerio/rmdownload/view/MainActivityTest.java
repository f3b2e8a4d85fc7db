/*
 * Starts MainActivity under Robolectric and checks its first launch, the ads consent flow, and the
 * search history. The history tests show the history kept across activity instances through the
 * default shared preferences, and cleared from SettingsActivity. Posted work is run by idling the
 * main looper before assertions that depend on it. Menus are built by hand through createMenu,
 * since no action bar draws them.
 */
package com.talmerio.rmdownload.view;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.talmerio.adsconsent.AdsConsent;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.StandIns;
import com.talmerio.rmdownload.application.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fills a fresh MenuBuilder through the activity's own onCreateOptionsMenu, giving tests menu
     * items they can query and trigger.
     */
    static Menu createMenu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launcherShowsFirstScreenAndAsksForStorageAndConsent() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling the main looper runs the work the start posted, such as the permission request
        // and the consent form.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app, App.getInstance());
        TextView holder = activity.findViewById(R.id.txtRecHolder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(app.getString(R.string.new_search_rec_holder), holder.getText().toString());
        Menu menu = createMenu(activity);
        assertTrue(menu.findItem(R.id.actionSettings).isVisible());
        // History is hidden on a first launch, when nothing has been searched yet.
        assertFalse(menu.findItem(R.id.actionHistory).isVisible());

        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The consent status is unknown, so the form asks for it
        AlertDialog consentForm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(consentForm);
        assertTrue(consentForm.isShowing());
        // Declining in the form stores NON_PERSONALIZED as the consent status.
        consentForm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    @Test
    public void consentChoiceGivesPersonalizedOrNonPersonalizedRequests() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<AdRequest> requests = new ArrayList<>();
        AdsConsent.AdRequestListener listener = requests::add;

        // The status is set before each start, so AdsConsent needs no form and hands its request
        // straight to the listener.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        new AdsConsent(activity, new String[]{"pub-0"}, "https://example.com/privacy").setAdRequestListener(listener).start();
        shadowOf(Looper.getMainLooper()).idle();
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        new AdsConsent(activity, new String[]{"pub-0"}, "https://example.com/privacy").setAdRequestListener(listener).start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, requests.size());
        // The personalized request has no AdMob extras, while the non-personalized one carries npa
        // set to "1".
        assertEquals(null, requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class));
        assertEquals("1", requests.get(1).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void historyRemembersSearchesAndRerunsThem() throws Exception {
        StandIns.startSite();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = createMenu(activity);
        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();

        menu.performIdentifierAction(R.id.actionHistory, 0);
        // With no searches yet, opening history shows a toast instead of a list.
        assertEquals(activity.getString(R.string.no_search_history_available), ShadowToast.getTextOfLatestToast());

        // Three submissions with a repeat: piano, guitar, piano.
        for (String query : new String[]{"piano", "guitar", "piano"}) {
            searchView.setQuery(query, true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Saved on stop, read by the next start
        controller.pause().stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = createMenu(activity);
        menu.performIdentifierAction(R.id.actionHistory, 0);
        SubMenu history = menu.findItem(R.id.actionHistory).getSubMenu();
        // The repeat is kept once and moved to the top, so the list reads piano then guitar.
        assertEquals(2, history.size());
        assertEquals("piano", history.getItem(0).getTitle().toString());
        assertEquals("guitar", history.getItem(1).getTitle().toString());

        MenuItem guitar = history.getItem(1);
        // Choosing a history entry runs that search again; guitar gives two result rows.
        activity.onOptionsItemSelected(guitar);
        RecyclerView recView = activity.findViewById(R.id.recView);
        waitUntil("guitar results", 10000, () -> recView.getAdapter().getItemCount() == 2);
        menu.performIdentifierAction(R.id.actionHistory, 0);
        // The same SubMenu object is read again, so this relies on it being refilled in place; the
        // rerun search moves guitar to the top.
        assertEquals("guitar", history.getItem(0).getTitle().toString());
    }

    @Test
    public void clearingHistoryInSettingsEmptiesItOnReturn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The history is stored as a JSON array string, seeded here before the activity starts.
        preferences.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_search_history), "[\"jazz\"]").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Menu menu = createMenu(activity);
        menu.performIdentifierAction(R.id.actionHistory, 0);
        assertEquals(1, menu.findItem(R.id.actionHistory).getSubMenu().size());

        activity.onOptionsItemSelected(menu.findItem(R.id.actionSettings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Stopping the activity first lets any save it makes on stop happen before the clear, so
        // the clear is not overwritten.
        controller.pause().stop();
        // SettingsActivity is built directly, since the intent that was started is only recorded
        // and never launched.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentSettings);
        fragment.findPreference(settings.getString(R.string.pref_key_clear_history)).performClick();
        assertEquals(settings.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());

        // Returning to the activity reloads history from preferences, so the list is empty and
        // opening it shows the no-history toast again.
        controller.restart().resume().postResume();
        menu.performIdentifierAction(R.id.actionHistory, 0);
        assertEquals(0, menu.findItem(R.id.actionHistory).getSubMenu().size());
        assertEquals(activity.getString(R.string.no_search_history_available), ShadowToast.getTextOfLatestToast());
    }
}
