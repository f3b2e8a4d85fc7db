package com.talmerio.adl;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talmerio.android_util.view.WaitDialog;
import com.talmerio.rmdownload.StandIns;
import com.talmerio.rmdownload.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ADLTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File adlDir = new File(app.getFilesDir(), "adl");

    private void startAppAndWaitForUpdate() {
        Robolectric.buildActivity(MainActivity.class).setup();
        WaitDialog waitDialog = (WaitDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof WaitDialog).findFirst().get();
        waitUntil("the update", 30000, () -> !waitDialog.isShowing());
    }

    @Test
    public void startInstallsTheReleaseThenFindsItUpToDate() throws Exception {
        StandIns.startSite();
        startAppAndWaitForUpdate();
        assertTrue(new File(adlDir, "adl").canExecute());
        assertEquals("2026.12.01", SharedPrefsHelper.get(app, "adlVersion"));

        File marker = new File(adlDir, "marker");
        assertTrue(marker.createNewFile());
        startAppAndWaitForUpdate();
        assertTrue(marker.exists());

        // An older installed version is replaced
        SharedPrefsHelper.update(app, "adlVersion", "2020.01.01");
        startAppAndWaitForUpdate();
        assertFalse(marker.exists());
        assertEquals("2026.12.01", SharedPrefsHelper.get(app, "adlVersion"));
    }

    @Test
    public void updateFailsWithReleaseSiteDown() throws Exception {
        StandIns.stopSite();
        try {
            startAppAndWaitForUpdate();
            assertFalse(new File(adlDir, "adl").exists());
            assertNull(SharedPrefsHelper.get(app, "adlVersion"));
        } finally {
            StandIns.startSite();
        }
    }

    @Test
    public void executeReportsProgressAndExit() throws Exception {
        StandIns.installDownloader();
        File output = new File(app.getCacheDir(), "drone.m4a");
        List<long[]> progress = new ArrayList<>();
        AtomicReference<ADLResponse> response = new AtomicReference<>();
        ADL.getInstance().execute(new ADLRequest("id=j0Kl1Mn2Op3").addOption("-f", "bestaudio[ext=m4a]").addOption("-o", output.getPath()),
                response::set, (percent, downloaded, total) -> progress.add(new long[]{percent, downloaded, total}));
        waitUntil("the download", 30000, () -> response.get() != null);

        assertEquals(0, response.get().getExitCode());
        assertTrue(progress.size() > 10);
        long[] last = progress.get(progress.size() - 1);
        assertEquals(100, last[0]);
        // Sizes come as "1.39MiB": two decimals of a MiB
        assertEquals(output.length(), last[2], 1048576 / 100);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i)[0] >= progress.get(i - 1)[0]);
            assertEquals(progress.get(i)[2] * progress.get(i)[0] / 100, progress.get(i)[1], progress.get(i)[2] / 100);
        }

        response.set(null);
        ADL.getInstance().execute(new ADLRequest("id=noSuchItem").addOption("-o", output.getPath()), response::set, null);
        waitUntil("the failure", 30000, () -> response.get() != null);
        assertEquals(1, response.get().getExitCode());
        assertTrue(response.get().getErr().contains("noSuchItem"));
    }
}
