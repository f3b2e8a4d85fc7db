/*
 * Drives the audio player through its activity and service under Robolectric, using the
 * AudioPlayerDialog shown on screen and the AudioPlayerService instance held by
 * StandIns.ServiceHost. Each test starts AudioPlayerActivity with an intent that carries either a
 * list of AudioSource items or a single file URI. Each test then polls UI and service state until
 * playback reaches the expected point. Binding is wired in setUp so the activity talks to the same
 * service object the assertions read through host.get(). Tones played from files are generated by
 * an external ffmpeg process, which must be on the PATH.
 */
package com.talmerio.rmdownload.audioplayer;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.StandIns;
import com.talmerio.rmdownload.view.AudioPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.FolderDocumentsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    private StandIns.ServiceHost<AudioPlayerService> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new StandIns.ServiceHost<>(AudioPlayerService.class);
        // Every bindService call for AudioPlayerService now returns the binder of host's own
        // service, so the player the activity drives is the one the tests inspect; this has to
        // happen before any activity is built.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), host.get().onBind(null));
    }

    /**
     * Reads the most recently shown dialog each time, so helpers keep working after the activity
     * has shown a new one.
     */
    private AudioPlayerDialog dialog() {
        return (AudioPlayerDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return dialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        dialog().findViewById(id).performClick();
    }

    /**
     * Runs host.deliver() on every poll before checking the condition, so service work can
     * progress between checks; gives up after 30 s.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        waitUntil(what, 30000, () -> {
            host.deliver();
            return condition.getAsBoolean();
        });
    }

    /**
     * Joins the foreground notification's title and sub text with " | " so a single regex can
     * check the item name, the state and the time together.
     */
    private String notificationText() {
        Notification notification = shadowOf(host.get()).getLastForegroundNotification();
        return notification.extras.getString(NotificationCompat.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT);
    }

    @Test
    public void playsSearchResultsFromTheTappedRow() throws Exception {
        StandIns.installDownloader();
        ArrayList<AudioSource> results = new ArrayList<>();
        results.add(new AudioSource("a1Bc2De3Fg4", "Morning Piano Session"));
        results.add(new AudioSource("b2Cd3Ef4Gh5", "Evening Piano Session"));
        Intent intent = new Intent(app, AudioPlayerActivity.class)
                .setAction(AudioPlayerActivity.ACTION_PLAY_LIST)
                .putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST, results)
                .putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST_INDEX, 0);
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();

        // The first item reports a total of 00:04, so it is a short clip; the pause button appears
        // only once playback has started.
        waitFor("the first item playing", () -> visible(R.id.btnPause) && "00:04".equals(text(R.id.txtTimeTotal)));
        assertEquals("Morning Piano Session", text(R.id.txtFileName));
        // The sub text is the state word, a bullet, the elapsed time and the total, so a single
        // digit wildcard covers any elapsed second under ten.
        assertTrue(notificationText().matches("Morning Piano Session \\| Playing • 00:0\\d/00:04"));
        // Index 0 of two items has a next item but no previous one.
        assertTrue(dialog().findViewById(R.id.btnNext).isEnabled());
        assertFalse(dialog().findViewById(R.id.btnPrev).isEnabled());

        // Waiting just over a second lets the elapsed time move before the pause and play clicks.
        StandIns.sleep(1100);
        click(R.id.btnPause);
        waitFor("pause", () -> visible(R.id.btnPlay));
        assertTrue(notificationText().matches("Morning Piano Session \\| Pause • 00:0\\d/00:04"));
        StandIns.sleep(1100);
        click(R.id.btnPlay);
        waitFor("play", () -> visible(R.id.btnPause));

        SeekBar seekBar = dialog().findViewById(R.id.skbAudioProgress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The progress is set between the start and stop of a touch so the listener treats it as a
        // drag by the user and seeks on release.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3000);
        listener.onStopTrackingTouch(seekBar);
        // The seek counts as done once the player's own progress reaches 3000, the value put on
        // the seek bar.
        waitFor("the seek", () -> host.get().getAudioPlayer().getProgress() >= 3000);

        click(R.id.btnNext);
        waitFor("the next item", () -> "Evening Piano Session".equals(text(R.id.txtFileName)) && visible(R.id.btnPause));
        // On the last of two items, next is disabled and previous is enabled.
        assertFalse(dialog().findViewById(R.id.btnNext).isEnabled());
        assertTrue(dialog().findViewById(R.id.btnPrev).isEnabled());

        click(R.id.btnPrev);
        waitFor("the previous item", () -> "Morning Piano Session".equals(text(R.id.txtFileName)) && visible(R.id.btnPause));
        // At its end the first item moves on to the next
        waitFor("completion", () -> "Evening Piano Session".equals(text(R.id.txtFileName)));

        // The close click must be followed by host.deliver() before the checks: the activity
        // finishes, the play list is dropped and the service has stopped itself.
        click(R.id.btnClose);
        host.deliver();
        assertTrue(activity.isFinishing());
        assertFalse(host.get().havePlayList());
        assertTrue(shadowOf(host.get()).isStoppedBySelf());
    }

    /**
     * Blocks for real wall time; the extra 5000 ms on the timeout keeps waitUntil from failing
     * before the end time passes.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(millis + " ms", millis + 5000, () -> System.currentTimeMillis() > end);
    }

    /**
     * Progress ticks that arrive in 2.5 s, after the ones already on their way have run.
     */
    private static int ticksIn2500Ms(AtomicInteger ticks) {
        // The 300 ms pause gives ticks already scheduled under the old interval time to run before
        // the counter is reset.
        idle(300);
        ticks.set(0);
        idle(2500);
        return ticks.get();
    }

    @Test
    public void progressTicksFollowNewIntervalAndStopAtRelease() throws Exception {
        StandIns.installDownloader();
        ArrayList<AudioSource> results = new ArrayList<>();
        results.add(new AudioSource("j0Kl1Mn2Op3", "Long Ambient Drone"));
        Intent intent = new Intent(app, AudioPlayerActivity.class)
                .setAction(AudioPlayerActivity.ACTION_PLAY_LIST)
                .putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST, results)
                .putExtra(AudioPlayerActivity.PARAM_AUDIO_SOURCE_LIST_INDEX, 0);
        Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        waitFor("the drone playing", () -> visible(R.id.btnPause));

        AudioPlayer player = host.get().getAudioPlayer();
        AtomicInteger ticks = new AtomicInteger();
        player.setOnProgressUpdateListener((audioPlayer, progress, percent) -> ticks.incrementAndGet());
        // At least two ticks in 2.5 s means the default interval is at most about 1.25 s; after
        // setting 10000, at most one tick may land, and after release none.
        assertTrue(ticksIn2500Ms(ticks) >= 2);
        player.setUpdateInterval(10000);
        assertTrue(ticksIn2500Ms(ticks) <= 1);
        player.release();
        assertEquals(0, ticksIn2500Ms(ticks));
    }

    /**
     * Writes a 2 s sine tone whose container ffmpeg picks from the file extension, creating the
     * parent folder first; a non-zero exit fails the test.
     */
    private static File tone(File file) throws Exception {
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=duration=2", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    private AudioPlayerActivity view(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*").setClass(app, AudioPlayerActivity.class);
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void viewedFilePlaysWithItsFolderAsList() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        tone(new File(music, "a.mp3"));
        File b = tone(new File(music, "b.m4a"));
        // A text file sits in the folder next to the tones.
        new File(music, "notes.txt").createNewFile();
        tone(new File(music, "c.mp3"));

        view(Uri.fromFile(b));
        waitFor("b playing", () -> "b.m4a".equals(text(R.id.txtFileName)) && visible(R.id.btnPause));
        // b has an item before it and an item after it, so the viewed file is placed inside a list
        // built from its folder.
        assertTrue(host.get().havePlayList());
        assertTrue(host.get().haveNext());
        assertTrue(host.get().havePrev());
    }

    @Test
    public void viewedLoneFileUnsupportedOrMissingFile() throws Exception {
        // The Lone folder holds only this tone at first, so there is no play list and the next
        // button is hidden.
        File lone = tone(new File(new File(Environment.getExternalStorageDirectory(), "Lone"), "only.mp3"));
        view(Uri.fromFile(lone));
        waitFor("the lone file playing", () -> "only.mp3".equals(text(R.id.txtFileName)) && visible(R.id.btnPause));
        assertFalse(host.get().havePlayList());
        assertFalse(visible(R.id.btnNext));

        File text = new File(lone.getParentFile(), "notes.txt");
        text.createNewFile();
        // An existing file that is not audio makes the activity finish with the
        // format_not_supported toast.
        AudioPlayerActivity refused = view(Uri.fromFile(text));
        assertTrue(refused.isFinishing());
        assertEquals(app.getString(R.string.format_not_supported), ShadowToast.getTextOfLatestToast());

        // A path with no file behind it makes the activity finish with the more general
        // an_error_occurred toast.
        AudioPlayerActivity missing = view(Uri.fromFile(new File(lone.getParentFile(), "gone.mp3")));
        assertTrue(missing.isFinishing());
        assertEquals(app.getString(R.string.an_error_occurred), ShadowToast.getTextOfLatestToast());

        // A content:// file plays alone under its display name
        StandIns.registerStorage();
        // other.mp3 shares the folder with only.mp3, so the false havePlayList below shows that
        // the content URI gets no folder list even when it has siblings.
        tone(new File(lone.getParentFile(), "other.mp3"));
        view(DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/Lone/other.mp3"));
        waitFor("the content file playing", () -> "other.mp3".equals(text(R.id.txtFileName)) && visible(R.id.btnPause));
        assertFalse(host.get().havePlayList());
    }
}
