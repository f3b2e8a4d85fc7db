/*
 * Checks a release address for the newest version of the downloader and reinstalls it when needed,
 * reporting each outcome through UpdateCallback. update fetches the release JSON and compares its
 * version with the one saved in shared preferences. It stops early when they match and the program
 * file exists. Otherwise it downloads the zip to the cache folder, replaces the install folder
 * with the zip's contents, marks the program executable and saves the new version. Any exception
 * along the way is passed to onError.
 */
package com.talmerio.adl;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Installs the newest release of the downloader when the installed one is older or missing.
 * The release address answers {"version": "...", "url": "..."}, the url pointing at a zip of the
 * program's folder.
 */
public class ADLUpdater {
    private static final String VERSION_KEY = "adlVersion";
    /**
     * Milliseconds, used for both the connect and read timeouts of the release check and of the
     * zip download.
     */
    private static final int TIMEOUT = 15000;

    private Context context;
    private String releaseUrl;
    private File adlDir;

    ADLUpdater(Context context, String releaseUrl, File adlDir) {
        this.context = context;
        this.releaseUrl = releaseUrl;
        this.adlDir = adlDir;
    }

    void update(UpdateCallback callback) {
        // onStart is called first, on the thread that runs update.
        callback.onStart();
        try {
            JsonNode release = fetchRelease();
            String version = release.get("version").asText();
            File program = new File(adlDir, ADL.PROGRAM_NAME);
            // Both tests are needed: a matching saved version alone would skip reinstalling a
            // program file that was deleted.
            if (version.equals(SharedPrefsHelper.get(context, VERSION_KEY)) && program.exists()) {
                callback.onUpToDate();
                return;
            }

            File zip = new File(context.getCacheDir(), "adl.zip");
            ADLUtils.copyUrlToFile(release.get("url").asText(), zip, TIMEOUT, TIMEOUT);
            // The old folder is removed whole so no file from an earlier release remains. If it
            // cannot be removed, the update stops before the saved version changes.
            if (adlDir.exists() && !ADLUtils.delete(adlDir)) {
                throw new IOException("Cannot remove " + adlDir);
            }
            adlDir.mkdirs();
            ADLUtils.unzip(zip, adlDir);
            zip.delete();
            program.setExecutable(true);

            // The version is saved only after the new program is in place, so a failed update is
            // tried again on the next check.
            SharedPrefsHelper.update(context, VERSION_KEY, version);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    private JsonNode fetchRelease() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(releaseUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 makes the check fail with an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Release check failed: HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new ObjectMapper().readTree(ADLUtils.streamToString(in, StandardCharsets.UTF_8));
            }
        } finally {
            // disconnect runs whether the check succeeded or threw.
            connection.disconnect();
        }
    }

    public interface UpdateCallback {
        void onStart();

        void onUpToDate();

        void onSuccess();

        void onError(Exception ex);
    }
}
