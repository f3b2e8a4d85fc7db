/*
 * Runs full downloads from MainActivity against a site started by StandIns.startSite and follows
 * DownloadService through the notifications it posts. Each test stores the format and target
 * folder in preferences, starts the activity, searches, and taps a row's download button. The test
 * then waits for a notification text. Results are checked on disk: ffprobe reports the container
 * and /proc/self/fd shows whether the file is still open. Notification ids start at FIRST_ID and
 * go up by one for each further download the tests expect.
 */
package com.talmerio.rmdownload.download;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.talmerio.adl.SharedPrefsHelper;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.StandIns;
import com.talmerio.rmdownload.view.CancelDownloadActivity;
import com.talmerio.rmdownload.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import stubs.device.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Id of the first download's notification; the tests expect later downloads to use FIRST_ID +
     * 1, + 2 and so on.
     */
    private static final int FIRST_ID = 100001;

    private Application app;
    private NotificationManager notifications;
    private StandIns.ServiceHost<DownloadService> host;
    private MainActivity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Storage permissions are granted up front so no download stops at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandIns.startSite();
        folder = new File(Environment.getExternalStorageDirectory(), "Downloads");
        folder.mkdirs();
    }

    /**
     * Preferences are written before the activity is built so it reads the chosen format and
     * folder on start. The wait for the adlVersion key marks the install of the downloader, and
     * the service host is created only after that.
     */
    private void startApp(String format, Uri downloadDir) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_download_format), format)
                .putString(app.getString(R.string.pref_key_download_dir), downloadDir.toString())
                .apply();
        // The user has answered the consent form, so the interstitial has its request
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start installs the downloader
        waitUntil("the downloader's install", 30000, () -> SharedPrefsHelper.get(app, "adlVersion") != null);
        host = new StandIns.ServiceHost<>(DownloadService.class);
    }

    /**
     * Builds the options menu into a fresh MenuBuilder to reach the SearchView, then submits the
     * query. The wait requires the exact number of result rows, up to 10 s.
     */
    private void search(String query, int rows) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.actionSearch).getActionView()).setQuery(query, true);
        RecyclerView recView = activity.findViewById(R.id.recView);
        waitUntil("results", 10000, () -> recView.getAdapter().getItemCount() == rows);
    }

    private void tapDownload(int row) {
        RecyclerView recView = activity.findViewById(R.id.recView);
        // Scrolling alone does not bind the row, so the wait polls until a view holder exists at
        // that position before clicking.
        recView.scrollToPosition(row);
        waitUntil("row " + row, 5000, () -> recView.findViewHolderForAdapterPosition(row) != null);
        recView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnDownload).performClick();
    }

    /**
     * Returns null when no notification with that id is posted, which lets tests assert that a
     * download never got one.
     */
    private String notificationText(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification == null ? null : notification.extras.getString(NotificationCompat.EXTRA_TEXT);
    }

    private void waitForNotification(int id, String text) {
        // The label captures the text shown when the wait begins. Each poll calls host.deliver()
        // before comparing, for up to 60 s.
        waitUntil("\"" + text + "\" while " + id + " shows " + notificationText(id), 60000, () -> {
            host.deliver();
            return text.equals(notificationText(id));
        });
    }

    /**
     * Prints only the format_name value, with no section wrapper or key, so the first output line
     * is the container name, or null if ffprobe prints nothing. Stdout is read before waitFor so a
     * full pipe cannot block the process.
     */
    private static String probeFormat(File file) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name",
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        String format = new BufferedReader(new InputStreamReader(ffprobe.getInputStream())).readLine();
        ffprobe.waitFor();
        return format;
    }

    /**
     * Descriptors of this process that are still open on the file.
     */
    private static int openDescriptors(File file) throws Exception {
        int count = 0;
        // Each entry under /proc/self/fd is a symlink to the file that descriptor has open;
        // comparing with the canonical path counts only links to this file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
                    count++;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return count;
    }

    @Test
    public void downloadsM4AIntoFileFolderWithNotifications() throws Exception {
        startApp("M4A", Uri.fromFile(folder));
        search("piano", 6);
        tapDownload(0);
        waitForNotification(FIRST_ID, app.getString(R.string.download_success));

        File file = new File(folder, "Morning Piano Session.m4a");
        assertTrue(file.length() > 0);
        // This string is how ffprobe names the MP4 family of containers.
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", probeFormat(file));
        assertEquals(0, openDescriptors(file));
        // The notification's content intent wraps a second intent in EXTRA_INTENT, and that inner
        // intent must view the saved file as audio/mp4.
        Intent open = shadowOf(shadowOf(notifications).getNotification(FIRST_ID).contentIntent).getSavedIntent();
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("audio/mp4", view.getType());
    }

    @Test
    public void convertsToMP3IntoContentFolder() throws Exception {
        StandIns.registerStorage();
        // A tree URI for the Downloads folder under the provider root, which is the same folder on
        // disk the assertions read from.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                FolderDocumentsProvider.ROOT_ID + "/Downloads");
        startApp("MP3", tree);
        search("guitar", 2);
        tapDownload(1);
        waitForNotification(FIRST_ID, app.getString(R.string.download_success));

        File file = new File(folder, "Guitar Lessons Part Two.mp3");
        assertEquals("mp3", probeFormat(file));
        assertEquals(0, openDescriptors(file));
        // The conversion leaves nothing behind in its conv working folder.
        assertEquals(0, new File(app.getFilesDir(), "conv").list().length);
    }

    @Test
    public void oggSameItemTwiceAndFourthAtOnce() throws Exception {
        startApp("OGG", Uri.fromFile(folder));
        search("piano", 6);
        // Row 0 is tapped twice and then rows 1 to 3 once each, five taps in all.
        tapDownload(0);
        tapDownload(0);
        tapDownload(1);
        tapDownload(2);
        tapDownload(3);
        host.deliver();
        // Even right after the taps, no notification exists at FIRST_ID + 4, so the five taps used
        // fewer than five ids.
        assertNull(notificationText(FIRST_ID + 4));
        waitForNotification(FIRST_ID, app.getString(R.string.download_success));
        waitForNotification(FIRST_ID + 1, app.getString(R.string.download_success));
        waitForNotification(FIRST_ID + 2, app.getString(R.string.download_success));
        // Three downloads succeed; nothing stays at FIRST_ID + 3, and no Piano for Studying.ogg is
        // written.
        assertNull(notificationText(FIRST_ID + 3));
        // The assertion expects ffprobe to name a Matroska/WebM container for the saved .ogg file.
        assertEquals("matroska,webm", probeFormat(new File(folder, "Morning Piano Session.ogg")));
        assertFalse(new File(folder, "Piano for Studying.ogg").exists());
    }

    @Test
    public void failedDownloadNotifies() throws Exception {
        startApp("M4A", Uri.fromFile(folder));
        search("piano", 6);
        // With the site stopped the download fails; the finally block restarts it so the second
        // failure below comes only from the missing downloader.
        StandIns.stopSite();
        try {
            tapDownload(0);
            waitForNotification(FIRST_ID, app.getString(R.string.download_failed));
            assertFalse(new File(folder, "Morning Piano Session.m4a").exists());
        } finally {
            StandIns.startSite();
        }

        // Without the downloader the download fails at once
        assertTrue(new File(app.getFilesDir(), "adl/adl").delete());
        tapDownload(1);
        waitForNotification(FIRST_ID + 1, app.getString(R.string.download_failed));
    }

    @Test
    public void cancelFromProgressNotification() throws Exception {
        startApp("M4A", Uri.fromFile(folder));
        search("drone", 1);
        tapDownload(0);
        waitUntil("progress", 30000, () -> {
            host.deliver();
            String text = notificationText(FIRST_ID);
            // A slash in the text marks a progress notification, not a final state.
            return text != null && text.contains("/");
        });
        Intent tap = shadowOf(shadowOf(notifications).getNotification(FIRST_ID).contentIntent).getSavedIntent();
        assertEquals(CancelDownloadActivity.class.getName(), tap.getComponent().getClassName());

        CancelDownloadActivity cancel = Robolectric.buildActivity(CancelDownloadActivity.class, tap).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The cancel intent carries the file name, built from the title plus the .m4a extension.
        assertEquals("Long Ambient Drone.m4a", tap.getStringExtra(CancelDownloadActivity.CD_FILENAME));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNotification(FIRST_ID, app.getString(R.string.download_canceled));
        assertTrue(cancel.isFinishing());
        // The canceled download leaves no partial file in the folder.
        assertFalse(new File(folder, "Long Ambient Drone.m4a").exists());
    }
}
