/*
 * Builds whichever activity the package manager names as launcher and waits for the downloader
 * update dialog to close. It then prints the title, the placeholder text, the visible menu titles
 * and any alert message still showing, and writes a PNG of the window. The site process and the
 * storage provider are started first because the launch runs the update at once.
 */
package com.talmerio.rmdownload;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.talmerio.android_util.view.WaitDialog;
import com.talmerio.rmdownload.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine (README, "Start"): starts the stand-ins, then the manifest's
 * launcher under Robolectric, which is the app's host here, and prints what the first screen shows
 * and saves a picture of it. Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StandIns.startSite();
        StandIns.registerStorage();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
        // Setup shows a WaitDialog during the update. get throws NoSuchElementException if no such
        // dialog was shown.
        WaitDialog update = (WaitDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof WaitDialog).findFirst().get();
        waitUntil("the downloader's update", 30000, () -> !update.isShowing());

        StringBuilder screen = new StringBuilder();
        screen.append("Title: ").append(activity.getTitle()).append('\n');
        TextView holder = activity.findViewById(R.id.txtRecHolder);
        screen.append("Text: ").append(holder.getText()).append('\n');
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        screen.append("Menu:");
        // Only visible items are printed, so the output matches what the menu would show in the
        // current state.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                screen.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        screen.append('\n');
        // The null check comes first because no alert may have been shown at all.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            screen.append("Dialog: ").append(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).append('\n');
        }

        View root = activity.getWindow().getDecorView();
        // Setup has laid out the decor view, so its size sets the picture size. The native
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes under target in the project base dir, or in the working directory when
        // that property is unset.
        File png = new File(System.getProperty("project.basedir", "."), "target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.append("Picture: ").append(png.getAbsolutePath());
        System.out.println("\n" + screen);
    }
}
