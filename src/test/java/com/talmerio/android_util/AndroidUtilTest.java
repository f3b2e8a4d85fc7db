/*
 * Robolectric tests for the android_util helpers: the video screen, dialogs, toasts, zip
 * archiving, the timing helpers, the generic RecyclerView adapter with endless scrolling, view
 * animation, and small string, array, MIME and file rules. Each test builds its own activity or
 * views and drains the main looper by hand with idle, so posted work runs only at those points.
 * Helpers that use their own timing are checked with sleeps or waitUntil timeouts instead. The
 * temp rule gives each test a fresh folder for the zip and file checks.
 */
package com.talmerio.android_util;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmerio.android_util.adapter.GenericAdapter;
import com.talmerio.android_util.adapter.GenericViewHolder;
import com.talmerio.android_util.classes.Toasted;
import com.talmerio.android_util.thread.DelayTask;
import com.talmerio.android_util.thread.MulticallThread;
import com.talmerio.android_util.thread.NotificationHandler;
import com.talmerio.android_util.thread.RepeatTask;
import com.talmerio.android_util.thread.SyncHandler;
import com.talmerio.android_util.view.LayerDialog;
import com.talmerio.android_util.view.VideoActivity;
import com.talmerio.android_util.view.WaitDialog;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.view.EndlessRecyclerViewScrollListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    /**
     * JUnit makes a new folder before each test and deletes it after, so names such as b.txt or
     * single never clash between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void videoActivityPlaysItsUriOrClosesWithError() {
        // Only the URI string is compared with what the VideoView received, so no real file is
        // needed at this path.
        Uri video = Uri.parse("file:///sdcard/clip.mp4");
        // The URI travels as the Intent's data, and setup runs create, start and resume before the
        // asserts.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).setData(video)).setup().get();
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(video.toString(), shadowOf(videoView).getVideoURIString());
        assertFalse(activity.isFinishing());

        // Without an Intent carrying data, the activity must finish itself at once with result
        // code 2.
        VideoActivity noData = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertTrue(noData.isFinishing());
        assertEquals(2, shadowOf(noData).getResultCode());
    }

    @Test
    public void dialogsShowAndGo() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The app theme is set on the activity before both dialogs are built from it.
        activity.setTheme(R.style.dm_theme_normal);
        LayerDialog layer = new LayerDialog(activity);
        layer.show();
        assertTrue(layer.isShowing());
        layer.dismiss();
        assertFalse(layer.isShowing());

        WaitDialog wait = new WaitDialog(activity);
        // A fully opaque ARGB colour set before show; the test checks only that the dialog still
        // shows and dismisses.
        wait.setColor(0xFFFF6F00);
        wait.show();
        assertTrue(wait.isShowing());
        wait.dismiss();
        assertFalse(wait.isShowing());
    }

    @Test
    public void toastsFromAnyThreadButNotForFinishingActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On the main thread the toast is visible at once, with no looper idle needed.
        Toasted.showText(activity, "main", Toasted.LENGTH_SHORT);
        assertEquals("main", ShadowToast.getTextOfLatestToast());

        // From another thread, with the application context, the text is only found after the main
        // looper is idled below.
        Thread other = new Thread(() -> Toasted.showText(RuntimeEnvironment.getApplication(), "other", Toasted.LENGTH_LONG));
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other", ShadowToast.getTextOfLatestToast());

        // Once the activity is finishing, showText must drop the toast, so the latest text is
        // still "other".
        activity.finish();
        Toasted.showText(activity, "dropped", Toasted.LENGTH_SHORT);
        assertEquals("other", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipCompressesAndExtractsButRefusesOutsideEntries() throws Exception {
        // A root file plus one two folders deep checks that nested paths survive compressing and
        // extracting.
        File source = temp.newFolder("source");
        new File(source, "a/b").mkdirs();
        Files.write(new File(source, "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(source, "a/b/deep.txt").toPath(), "deep".getBytes(StandardCharsets.UTF_8));
        File zip = new File(temp.getRoot(), "folder.zip");
        ZipUtil.compressDirectory(source, zip);
        File out = temp.newFolder("out");
        ZipUtil.extractArchive(out, zip);
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "a/b/deep.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("top", new String(Files.readAllBytes(new File(out, "top.txt").toPath()), StandardCharsets.UTF_8));

        File single = new File(temp.getRoot(), "single.zip");
        // compressFile puts the single file at the archive root under its own name, so it extracts
        // to single/top.txt.
        ZipUtil.compressFile(new File(source, "top.txt"), single);
        File singleOut = temp.newFolder("single");
        ZipUtil.extractArchive(singleOut, single);
        assertTrue(new File(singleOut, "top.txt").exists());

        // Handmade archive whose entry ../escaped.txt would resolve from temp/target to
        // temp/escaped.txt, outside the target folder.
        File evil = new File(temp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write(1);
        }
        // extractArchive must throw IOException for such an entry and leave no file at
        // temp/escaped.txt.
        try {
            ZipUtil.extractArchive(temp.newFolder("target"), evil);
            fail("an entry outside the target was extracted");
        } catch (IOException expected) {
            assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
        }
    }

    @Test
    public void threadHelpersRunAsTheySay() throws Exception {
        AtomicInteger delayed = new AtomicInteger();
        // The action runs once, 100 ms after start; the second start while it is pending must not
        // add a second run.
        DelayTask delayTask = new DelayTask(delayed::incrementAndGet, 100);
        delayTask.start();
        delayTask.start();
        Thread.sleep(400);
        assertEquals(1, delayed.get());
        // Start then cancel within the 100 ms delay: 250 ms later the count must still be 1.
        delayTask.start();
        delayTask.cancel();
        Thread.sleep(250);
        assertEquals(1, delayed.get());

        AtomicInteger repeated = new AtomicInteger();
        AtomicInteger limitReached = new AtomicInteger();
        // With these arguments the action must run exactly three times within 400 ms, and the
        // limit listener must fire once.
        RepeatTask repeatTask = new RepeatTask(repeated::incrementAndGet, 0, 20, 3);
        repeatTask.setOnLimitReachedListener(limitReached::incrementAndGet);
        repeatTask.start();
        Thread.sleep(400);
        assertEquals(3, repeated.get());
        assertEquals(1, limitReached.get());

        AtomicInteger calls = new AtomicInteger();
        // Seven synchronous calls must give exactly two runs of the action, read at once with no
        // waiting.
        MulticallThread multicall = new MulticallThread(calls::incrementAndGet, 3);
        for (int i = 0; i < 7; i++) {
            multicall.call();
        }
        assertEquals(2, calls.get());

        List<String> ran = new ArrayList<>();
        // The first run executes when the looper idles, a second run right after is dropped, and
        // the runTimed action is not run by that idle.
        NotificationHandler handler = new NotificationHandler(300);
        handler.run(() -> ran.add("first"));
        handler.run(() -> ran.add("dropped"));
        handler.runTimed(() -> ran.add("deferred"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first"), ran);
        // The deferred action is given up to 2000 ms to arrive as the second entry.
        waitUntil("the deferred run", 2000, () -> ran.size() == 2);
        assertEquals("deferred", ran.get(1));

        Thread worker = new Thread(() -> {
            // Called from a worker, mainThreadHandler returns the callable's result; "main" shows
            // the callable ran on the main looper's thread.
            String value = SyncHandler.mainThreadHandler(() -> Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "worker");
            ran.add(value);
        });
        worker.start();
        waitUntil("the worker", 2000, () -> !worker.isAlive());
        // Index 2 because "first" and "deferred" are already in the list.
        assertEquals("main", ran.get(2));
    }

    @Test
    public void adapterBindsListAndEndlessScrollAsksForMore() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add("item " + i);
        }
        RecyclerView recyclerView = new RecyclerView(activity);
        // Setting the RecyclerView as content lets it be measured and laid out, so view holders
        // get created.
        activity.setContentView(recyclerView);
        // empty_layout is inflated per row; each row gets a TextView as child 0 and a fixed 100 px
        // height, so 30 rows are 3000 px tall and the end needs a scroll.
        GenericAdapter<GenericViewHolder> adapter = new GenericAdapter<>(activity, R.layout.empty_layout,
                new GenericAdapter.InstanceCallback<GenericViewHolder>() {
                    @Override
                    public GenericViewHolder onCreateViewHolder(View view) {
                        ((ViewGroup) view).addView(new TextView(activity));
                        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                        return new GenericViewHolder(view);
                    }

                    @Override
                    public void onBindViewHolder(GenericViewHolder holder, int pos) {
                        ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText(items.get(pos));
                    }

                    @Override
                    public int getItemCount() {
                        return items.size();
                    }
                });
        // The cast below relies on setOn having given the RecyclerView a LinearLayoutManager,
        // since getLayoutManager is null until one is set.
        adapter.setOn(recyclerView, true);
        List<Integer> pages = new ArrayList<>();
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        });
        // Idling runs layout and binding, so the holder at position 0 exists and shows "item 0".
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder first = recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("item 0", ((TextView) ((ViewGroup) first.itemView).getChildAt(0)).getText().toString());
        // No load-more request is made before any scrolling.
        assertTrue(pages.isEmpty());

        // Scrolling to the last of the 30 rows must call onLoadMore exactly once, with page 1.
        recyclerView.scrollToPosition(29);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1), pages);
    }

    @Test
    public void viewAnimationExpandsAndCollapses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        FrameLayout panel = new FrameLayout(activity);
        // One 100 x 80 child, so the panel's wrapped height is 80 px; it starts GONE.
        panel.addView(new View(activity), new FrameLayout.LayoutParams(100, 80));
        panel.setVisibility(View.GONE);
        root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);

        // Expanding makes the panel visible at once, and when it ends its height is back to
        // WRAP_CONTENT.
        ViewAnimation.expandViewVertical(panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        waitUntil("the expansion", 3000, () -> panel.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT);

        // Collapsing ends with the panel GONE, given up to 3000 ms.
        ViewAnimation.collapseViewVertical(panel);
        waitUntil("the collapse", 3000, () -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void rulesOfTheHelpers() {
        // Binary units divide by 1024 and the true flag by 1000: 1536/1024 = 1.5 KiB, 1500/1000 =
        // 1.5 kB, 3145728/1048576 = 3.0 MiB; 999 stays in bytes.
        assertEquals("999 B", Util.bytesToString(999, false));
        assertEquals("1.5 KiB", Util.bytesToString(1536, false));
        assertEquals("1.5 kB", Util.bytesToString(1500, true));
        assertEquals("3.0 MiB", Util.bytesToString(3 * 1024 * 1024, false));
        // Unparseable text returns the given default, here -1.
        assertEquals(7, Util.parseIntWithDefault("7", 0));
        assertEquals(-1, Util.parseIntWithDefault("x", -1));
        assertArrayEquals(new String[]{"a", "b", "c"}, Util.concatArrays(new String[]{"a"}, new String[]{"b", "c"}));
        assertTrue(Util.arrayContains(new String[]{"mp3", "m4a"}, "m4a"));
        // The match is case-sensitive: "M4A" is not found among lowercase names.
        assertFalse(Util.arrayContains(new String[]{"mp3", "m4a"}, "M4A"));

        // isAudio and isApplication test the MIME type string, and the map resolves the mp3
        // extension to audio/mpeg.
        assertTrue(MimeTypeUtil.isAudio("audio/mpeg"));
        assertFalse(MimeTypeUtil.isAudio("video/mp4"));
        assertTrue(MimeTypeUtil.isApplication("application/zip"));
        assertEquals("audio/mpeg", MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension("mp3"));
    }

    @Test
    public void fileRules() throws Exception {
        File dir = temp.getRoot();
        File b = temp.newFile("b.txt");
        File a = temp.newFile("A.txt");
        File sub = temp.newFolder("z");
        File[] files = {b, sub, a};
        // The comparator puts the folder z first, then A.txt before b.txt.
        Arrays.sort(files, FileUtil.fileComparator());
        assertArrayEquals(new File[]{sub, a, b}, files);

        // The extension comes back without its dot, and empty when the name has no dot.
        assertEquals("txt", FileUtil.getFileExtension("b.txt"));
        assertEquals("", FileUtil.getFileExtension("README"));
        // A missing file comes back unchanged; an existing b.txt gives b_1.txt, and once that
        // exists, b_2.txt.
        File missing = new File(dir, "new.mp3");
        assertEquals(missing, FileUtil.getNotExistFile(missing));
        assertEquals(new File(dir, "b_1.txt"), FileUtil.getNotExistFile(b));
        temp.newFile("b_1.txt");
        assertEquals(new File(dir, "b_2.txt"), FileUtil.getNotExistFile(b));
    }
}
