package com.talmerio.rmdownload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the media-site stand-in (stubs/site/site.py) for the tests, and waits for the app's
 * threads while Robolectric's main looper runs.
 */
public final class StandIns {
    private static final int PORT = 8765;
    private static Process site;

    private StandIns() {
    }

    public static synchronized void startSite() throws IOException {
        if (isListening()) {
            return;
        }
        File base = new File(System.getProperty("project.basedir", "."));
        site = new ProcessBuilder("python3", new File(base, "stubs/site/site.py").getPath(), "--port", String.valueOf(PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File(base, "target/site.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!isListening()) {
            if (!site.isAlive() || System.currentTimeMillis() > deadline) {
                fail("the site stand-in did not start, see target/site.log");
            }
            sleep(100);
        }
    }

    public static synchronized void stopSite() throws InterruptedException {
        if (site != null) {
            site.destroy();
            site.waitFor();
            site = null;
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout.
     */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
