/*
 * Drives the file-manager screens under Robolectric against real folders on the emulated external
 * storage, then checks the files on disk and the intents the screens return. setUp builds a Music
 * folder with one subfolder and two files before each test, so the row counts used below follow
 * from it: 3 in Music, 2 when only files are shown. Most tests build an activity and wait on the
 * main looper until its RecyclerView holds the expected number of rows. They then click rows,
 * dialog buttons and menu items, and wait for the list again after every change. The content-URI
 * tests first call StandIns.registerStorage so that the documents provider answers for its
 * authority.
 */
package com.talmerio.filemanager;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmerio.filemanager.adapter.FileItemAdapter;
import com.talmerio.filemanager.file.DirectorySelectActivity;
import com.talmerio.filemanager.file.FileSelectActivity;
import com.talmerio.filemanager.util.FileWrapper;
import com.talmerio.rmdownload.R;
import com.talmerio.rmdownload.StandIns;
import com.talmerio.rmdownload.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.device.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private Application app;
    private File storage;
    /**
     * After setUp, Music holds the Albums folder, song.mp3 and cover.png, and the tests assert on
     * these names and counts.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the screens run as they would with
        // access already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        music = new File(storage, "Music");
        new File(music, "Albums").mkdirs();
        // createNewFile returns false when the file already exists, so these asserts fail if the
        // storage was not fresh.
        assertTrue(new File(music, "song.mp3").createNewFile());
        assertTrue(new File(music, "cover.png").createNewFile());
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recFiles);
    }

    /**
     * Rows are bound lazily, so the list is scrolled to the position and the looper is run until a
     * holder exists there. Without this, findViewHolderForAdapterPosition returns null for rows
     * that are off screen.
     */
    private static String name(Activity activity, int position) {
        RecyclerView recFiles = list(activity);
        recFiles.scrollToPosition(position);
        waitUntil("row " + position, 5000, () -> recFiles.findViewHolderForAdapterPosition(position) != null);
        return ((FileItemAdapter.ViewHolder) recFiles.findViewHolderForAdapterPosition(position)).txtName.getText().toString();
    }

    /**
     * This is a linear scan by displayed name. The holder is fetched after name has scrolled to
     * position i, so it is the one bound there. It throws AssertionError when no row matches, so a
     * missing file fails the test with its name.
     */
    private static FileItemAdapter.ViewHolder row(Activity activity, String name) {
        RecyclerView recFiles = list(activity);
        for (int i = 0; i < recFiles.getAdapter().getItemCount(); i++) {
            if (name(activity, i).equals(name)) {
                return (FileItemAdapter.ViewHolder) recFiles.findViewHolderForAdapterPosition(i);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Waits up to 10 s until the list is visible and holds exactly count rows at the same time.
     * The message is built once, when waitUntil is called, so on a timeout it shows the row count
     * from before the wait.
     */
    private static void waitForList(Activity activity, int count) {
        waitUntil(count + " rows, not " + list(activity).getAdapter().getItemCount(), 10000, () -> list(activity).getVisibility() == View.VISIBLE
                && list(activity).getAdapter().getItemCount() == count);
    }

    /**
     * Searches depth first and returns the first view of the type in child order, the root itself
     * included, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Casts the latest dialog Robolectric recorded and asserts that it is still shown, so a step
     * that expected a dialog fails here instead of acting on a closed one.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Presses a button of the dialog on top; its click is posted, as on a device.
     */
    private static void press(int button) {
        AlertDialog dialog = latestDialog();
        dialog.getButton(button).performClick();
        // Waiting for the dismissal lets the posted click run, and it keeps the next latestDialog
        // call from returning this same dialog.
        waitUntil("the dialog to close", 5000, () -> !dialog.isShowing());
    }

    /**
     * Types into the first EditText of the top dialog and confirms it; the tests use it for the
     * new-folder and rename prompts.
     */
    private static void answer(String text) {
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void selectDirectoryBrowsesCreatesAndReturnsFolder() {
        DirectorySelectActivity activity = Robolectric.buildActivity(DirectorySelectActivity.class).setup().get();
        // Robolectric's device has the external storage and the app's external files on two roots
        waitForList(activity, 2);
        // The root entries are expected in a fixed order: internal memory at 0 and SD card at 1.
        assertEquals(app.getString(R.string.ds_internal_memory), name(activity, 0));
        assertEquals(app.getString(R.string.ds_sd_card), name(activity, 1));
        // The select button is disabled while only the roots are listed.
        assertFalse(activity.findViewById(R.id.btnSelect).isEnabled());

        row(activity, app.getString(R.string.ds_internal_memory)).itemView.performClick();
        // The storage root's row count is read from the disk, so it includes whatever else the
        // emulated storage holds besides Music.
        waitForList(activity, storage.list().length);
        row(activity, "Music").itemView.performClick();
        // Music shows all 3 entries here, files included, with Albums first.
        waitForList(activity, 3);
        assertEquals("Albums", name(activity, 0));

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.actionNewDir));
        // A blank name is rejected with a toast and no folder is made, so Music still has 3 rows
        // before the second attempt.
        answer("  ");
        assertEquals(app.getString(R.string.ds_invalid_name), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu.findItem(R.id.actionNewDir));
        answer("Podcasts");
        // 4 rows: Albums, Podcasts and the two files.
        waitForList(activity, 4);
        assertTrue(new File(music, "Podcasts").isDirectory());

        row(activity, "Podcasts").itemView.performClick();
        // The new Podcasts folder is empty, so 0 rows. Back then returns to Music rather than
        // closing the screen, so the folder selected next is Music.
        waitForList(activity, 0);
        activity.onBackPressed();
        waitForList(activity, 4);
        activity.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the file URI of the folder on screen when the button is pressed.
        assertEquals(Uri.fromFile(music), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void selectFilesOfAllowedType() {
        // Starts inside Music with only audio types allowed. The type list limits what can be
        // checked, not what is listed, since all 3 entries still appear.
        Intent intent = new Intent(app, FileSelectActivity.class).setData(Uri.fromFile(music))
                .putExtra(FileSelectActivity.EXTRA_MIME_TYPES, new String[]{"audio/*"});
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        waitForList(activity, 3);
        // Neither the PNG nor the folder gets a checkbox, and the bottom bar stays hidden while
        // nothing is selected.
        assertEquals(View.GONE, row(activity, "cover.png").chbSelected.getVisibility());
        assertEquals(View.GONE, row(activity, "Albums").chbSelected.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomBar).getVisibility());

        // Tapping a file whose type is not allowed selects nothing, so the bar stays hidden.
        row(activity, "cover.png").itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layBottomBar).getVisibility());
        row(activity, "song.mp3").itemView.performClick();
        // The label is the count followed by the singular file string.
        assertEquals("1 " + app.getString(R.string.ds_file), ((TextView) activity.findViewById(R.id.txtSelectedCount)).getText().toString());
        activity.findViewById(R.id.btnSelect).performClick();

        // The result intent is decoded by FilePicker.processUris and yields exactly the one
        // checked song.
        List<Uri> uris = FilePicker.processUris(activity, shadowOf(activity).getResultIntent());
        assertEquals(1, uris.size());
        assertEquals(Uri.fromFile(new File(music, "song.mp3")), uris.get(0));
    }

    /**
     * Stores the download-folder preference, then selects MainActivity's Downloads item and
     * returns the intent it started without launching it. The viewer class that intent names
     * differs for a file URI and for a tree URI, as the two callers check.
     */
    private Intent downloadsViewIntent(Uri downloadDir) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_download_dir), downloadDir.toString()).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.actionDownloads));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void downloadsMenuViewsFileFolderWithFileDialog() {
        Intent intent = downloadsViewIntent(Uri.fromFile(music));
        assertEquals(com.talmerio.filemanager.file.DirectoryViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(com.talmerio.filemanager.file.DirectoryViewActivity.class, intent).setup().get();
        // The viewer is titled with the downloads string, not the folder name.
        assertEquals(app.getString(R.string.downloads), viewer.getTitle().toString());
        // Only files
        waitForList(viewer, 2);

        // Tapping a file opens a dialog whose neutral button leads to a rename prompt. The renamed
        // file is awaited on disk before the list is checked again.
        row(viewer, "song.mp3").itemView.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        answer("tune.mp3");
        waitUntil("the renamed file", 5000, () -> new File(music, "tune.mp3").exists());
        waitForList(viewer, 2);

        row(viewer, "tune.mp3").itemView.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The started intent carries the file's view intent in EXTRA_INTENT, and that intent
        // targets the renamed file.
        Intent open = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(music, "tune.mp3")), open.getData());

        row(viewer, "tune.mp3").itemView.performClick();
        // The negative button opens a confirmation dialog whose positive button deletes the file,
        // which leaves only cover.png.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForList(viewer, 1);
        assertFalse(new File(music, "tune.mp3").exists());

        viewer.onBackPressed();
        // With no subfolder entered, back finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void contentFolderIsBrowsedAndPicked() {
        // The provider has to be registered before any tree URI under its authority is resolved.
        StandIns.registerStorage();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID + "/Music");

        Activity picker = Robolectric.buildActivity(Activity.class).setup().get();
        // choose is expected to start ACTION_OPEN_DOCUMENT_TREE for a result, with the given tree
        // as the initial location.
        DirectoryPicker.choose(picker, 7, tree);
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertEquals(tree, request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // processUri hands back the data URI of the result intent unchanged.
        assertEquals(tree, DirectoryPicker.processUri(picker, new Intent().setData(tree)));
        assertTrue(DocumentsContract.isDocumentUri(app, DocumentsContract.buildDocumentUriUsingTree(tree, "root/Music/song.mp3")));

        Intent intent = downloadsViewIntent(tree);
        assertEquals(com.talmerio.filemanager.content.DirectoryViewActivity.class.getName(), intent.getComponent().getClassName());
        // The Downloads intent shows only files, so the extra is overridden here to list folders
        // too and let navigation be tested.
        intent.putExtra(DirectoryView.EXTRA_ONLY_FILES, false);
        Activity viewer = Robolectric.buildActivity(com.talmerio.filemanager.content.DirectoryViewActivity.class, intent).setup().get();
        waitForList(viewer, 3);
        // Icons are text glyphs chosen by the kind of entry: folder for Albums, audio for the MP3.
        assertEquals(app.getString(R.string.ds_glyph_folder), row(viewer, "Albums").txtIcon.getText().toString());
        assertEquals(app.getString(R.string.ds_glyph_audio), row(viewer, "song.mp3").txtIcon.getText().toString());

        row(viewer, "Albums").itemView.performClick();
        waitForList(viewer, 0);
        viewer.onBackPressed();
        waitForList(viewer, 3);

        // Deleting through the content viewer removes the real file in Music, which is the folder
        // the provider serves for this tree.
        row(viewer, "cover.png").itemView.performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForList(viewer, 2);
        assertFalse(new File(music, "cover.png").exists());

        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    /**
     * A failed listing shows the error and leaves the screen usable with its old rows.
     */
    private static void waitForError(Activity activity, int rows) {
        // Waits for any toast, then checks that it is the generic error string.
        waitUntil("the error", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ds_an_error_occurred), ShadowToast.getTextOfLatestToast());
        waitForList(activity, rows);
        // The old rows must be back and the refresh spinner stopped, so the screen can be used
        // again.
        waitUntil("the spinner to stop", 5000, () -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());
        // Clearing the toast keeps a later waitForError from passing on this one.
        ShadowToast.reset();
    }

    /**
     * The holder is taken while the folder is still listed, then the folder is deleted on disk
     * before the tap, so listing the tapped folder fails. The delete only works because the folder
     * is empty.
     */
    private static void tapGoneFolder(Activity activity, File folder, int rows) {
        waitForList(activity, rows);
        FileItemAdapter.ViewHolder holder = row(activity, folder.getName());
        assertTrue(folder.delete());
        holder.itemView.performClick();
        waitForError(activity, rows);
    }

    @Test
    public void failedListingLeavesScreenUsable() {
        // A start folder that is gone: nothing is listed and back closes the screen
        Uri gone = Uri.fromFile(new File(music, "Gone"));
        // Both picker screens are started with the missing folder as their data.
        for (Class<? extends Activity> screen : List.of(DirectorySelectActivity.class, FileSelectActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().setData(gone)).setup().get();
            waitForError(activity, 0);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }

        new File(music, "Live").mkdir();
        // 4 rows: Albums, Live and the two files. Started without the only-files extra, the file
        // viewer lists folders too.
        tapGoneFolder(Robolectric.buildActivity(com.talmerio.filemanager.file.DirectoryViewActivity.class,
                new Intent().setData(Uri.fromFile(music))).setup().get(), new File(music, "Live"), 4);

        StandIns.registerStorage();
        // Live is made again because the previous step deleted it.
        new File(music, "Live").mkdir();
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID + "/Music");
        tapGoneFolder(Robolectric.buildActivity(com.talmerio.filemanager.content.DirectoryViewActivity.class,
                new Intent().setData(tree)).setup().get(), new File(music, "Live"), 4);

        // A root whose listing fails: back closes the screen
        Uri file = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID + "/Music/song.mp3");
        // This tree points at a file, not a folder, so its first listing fails.
        Activity failed = Robolectric.buildActivity(com.talmerio.filemanager.content.DirectoryViewActivity.class, new Intent().setData(file)).setup().get();
        waitForError(failed, 0);
        failed.onBackPressed();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void contentFileIsOverwrittenAndWrappersHashByUri() throws Exception {
        StandIns.registerStorage();
        // A plain document URI, not one built under a tree, addresses the song file through the
        // provider.
        Uri uri = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/Music/song.mp3");
        FileWrapper song = new FileWrapper(app, uri);
        try (OutputStream out = song.openOutputStream()) {
            out.write("a longer first text".getBytes());
        }
        // The second, shorter write must replace the content: if the stream did not truncate, the
        // tail of the first text would remain after "short".
        try (OutputStream out = song.openOutputStream()) {
            out.write("short".getBytes());
        }
        assertEquals("short", new String(Files.readAllBytes(new File(music, "song.mp3").toPath())));

        // Two wrappers built from the same URI count as one element, so equals and hashCode agree
        // for the same URI.
        Set<FileWrapper> set = new HashSet<>();
        set.add(song);
        set.add(new FileWrapper(app, uri));
        assertEquals(1, set.size());
    }
}
