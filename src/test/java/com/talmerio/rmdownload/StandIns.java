/*
 * Supports the tests in three ways: a python site process on a fixed local port, started at most
 * once and reused; a documents provider registered with the content resolver and the package
 * manager; and polling waits that keep running the main looper, so posted work and callbacks
 * happen while the test thread waits. waitUntil backs installDownloader and the tests' waits.
 * ServiceHost feeds a service the start commands the app issued, in order and each only once.
 */
package com.talmerio.rmdownload;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.talmerio.adl.ADL;
import com.talmerio.adl.ADLUpdater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.device.FolderDocumentsProvider;
import stubs.device.ResolverTransport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the media-site stand-in (stubs/site/site.py) for the tests, and waits for the app's
 * threads while Robolectric's main looper runs.
 */
public final class StandIns {
    /**
     * The port is fixed, and isListening takes any listener here for the site, so a process
     * already bound to it is reused.
     */
    private static final int PORT = 8765;
    private static Process site;

    private StandIns() {
    }

    /**
     * Synchronized with stopSite so the process is not started twice. It returns at once if
     * something already answers on the port.
     */
    public static synchronized void startSite() throws IOException {
        if (isListening()) {
            return;
        }
        File base = new File(System.getProperty("project.basedir", "."));
        site = new ProcessBuilder("python3", new File(base, "stubs/site/site.py").getPath(), "--port", String.valueOf(PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File(base, "target/site.log"))
                .start();
        // The hook kills the process when the JVM exits, even if stopSite is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
        // Polls every 100 ms for up to 120 s, and fails early if the process has already exited.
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
            // waitFor blocks until the process has ended before the field is cleared, so a
            // following startSite does not see it.
            site.waitFor();
            site = null;
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            // A 200 ms connect attempt to loopback; any IOException, whether refused or timed out,
            // counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installs the downloader from the release stand-in through ADL's own updater, as the app's
     * start does.
     */
    public static void installDownloader() throws IOException {
        startSite();
        // The callback result is passed through an AtomicReference and awaited while the main
        // looper runs, which lets callbacks posted to it be delivered. onStart sets nothing, so
        // the wait continues past it.
        AtomicReference<String> outcome = new AtomicReference<>();
        ADL.getInstance().updateADL(RuntimeEnvironment.getApplication(), new ADLUpdater.UpdateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onUpToDate() {
                outcome.set("up to date");
            }

            @Override
            public void onSuccess() {
                outcome.set("installed");
            }

            @Override
            public void onError(Exception ex) {
                outcome.set("error: " + ex);
            }
        });
        waitUntil("the downloader's install", 30000, () -> outcome.get() != null);
        // Only an error fails; both up to date and installed count as success.
        if (outcome.get().startsWith("error")) {
            fail(outcome.get());
        }
    }

    /**
     * Registers the device's storage stand-in, as the device would.
     */
    public static void registerStorage() {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Reads and writes are both guarded by MANAGE_DOCUMENTS, as a documents provider declares
        // them.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderDocumentsProvider provider = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        // The resolver gets the transport that wraps the provider, not the provider itself, under
        // the same authority. The transport has its own info without the permissions.
        ResolverTransport transport = new ResolverTransport(provider);
        ProviderInfo transportInfo = new ProviderInfo();
        transportInfo.authority = info.authority;
        transportInfo.exported = true;
        transport.attachInfo(RuntimeEnvironment.getApplication(), transportInfo);
        ShadowContentResolver.registerProviderInternal(info.authority, transport);
        // Known to the package manager as a documents provider
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.providerInfo = info;
        // Listing the provider for PROVIDER_INTERFACE lets queries for documents providers find
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
    }

    /**
     * Plays the host's part for a service: hands it each intent that the app started it with.
     */
    public static class ServiceHost<T extends Service> {
        private final ServiceController<T> controller;
        private final Class<T> serviceClass;
        /**
         * Index into the started-services list of the next intent to examine. It is set at
         * construction, so intents started before the host existed are skipped.
         */
        private int delivered;
        /**
         * The last start id passed on, which goes up by one per delivered command starting at 1.
         */
        private int startId;

        public ServiceHost(Class<T> serviceClass) {
            this.serviceClass = serviceClass;
            controller = Robolectric.buildService(serviceClass).create();
            delivered = started().size();
        }

        private static List<Intent> started() {
            Application app = RuntimeEnvironment.getApplication();
            return shadowOf(app).getAllStartedServices();
        }

        public T get() {
            return controller.get();
        }

        /**
         * Walks only the intents added since the last call, so each is considered once, and a call
         * with nothing new does nothing. Intents naming another component are passed over as well.
         */
        public void deliver() {
            List<Intent> intents = started();
            while (delivered < intents.size()) {
                Intent intent = intents.get(delivered++);
                // Robolectric lists bindService's intents with the started ones; the app's commands
                // all carry extras
                if (intent.getExtras() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout.
     */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each round advances the main looper by 20 ms of its clock, checks the condition,
            // then sleeps 5 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is real time and fail throws, which ends the loop. A condition already
            // met in the first round returns without sleeping.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers keep going but can still see the
     * interrupt.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
