/*
 * Runs an installed command-line program as a child process and turns its output into results. The
 * single shared instance needs init to set its install folder and release address before it runs
 * or updates the program. start builds the command from the program file in that folder plus the
 * request's arguments. waitFor drains standard error on a helper thread while the calling thread
 * reads standard output and reports progress lines. It then returns the exit code and both texts.
 */
package com.talmerio.adl;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talmerio.adl.mapper.VideoInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the command-line downloader installed in the library's folder by ADLUpdater.
 */
public class ADL {
    /**
     * The program's file inside the installed folder.
     */
    static final String PROGRAM_NAME = "adl";

    /**
     * Matches lines like "[download]  42.5% of ~10.00MiB": group 1 is the percent, group 2 the
     * total size, group 3 its unit. find looks anywhere in the line.
     */
    private static final Pattern PROGRESS_PATTERN = Pattern.compile(
            "\\[download\\]\\s+(\\d+(?:\\.\\d+)?)%\\s+of\\s+~?\\s*(\\d+(?:\\.\\d+)?)\\s*([KMGT]?i?B)");

    private static final ADL INSTANCE = new ADL();

    /**
     * Set by init; read by start and updateADL.
     */
    private File adlDir;
    private String releaseUrl;

    private ADL() {
    }

    public static ADL getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the folder the program is installed in, and where its releases are published.
     */
    public void init(Context context, String releaseUrl) {
        // The program lives in an "adl" folder under the app's private files folder.
        this.adlDir = new File(context.getFilesDir(), "adl");
        this.releaseUrl = releaseUrl;
    }

    /**
     * Starts the program and returns at once. Its output is read on another thread: each progress
     * line goes to progressCallback, and the exit to responseCallback.
     */
    public Process execute(ADLRequest request, final ADLResponseCallback responseCallback,
                           final DownloadProgressCallback progressCallback) throws IOException {
        // start throws at once if the program cannot be launched, so only a running process gets a
        // reader thread.
        final Process process = start(request);
        new Thread() {
            @Override
            public void run() {
                // This thread blocks until the process exits, and the callback then runs on this
                // thread, not the caller's.
                ADLResponse response = waitFor(process, progressCallback);
                if (responseCallback != null) {
                    responseCallback.onProcessFinish(response);
                }
            }
        }.start();
        return process;
    }

    /**
     * The item's details and formats, as the program's --dump-json prints them.
     */
    public VideoInfo getInfo(String url) throws IOException {
        // Runs on the calling thread with no progress callback, so it blocks until the program
        // exits. A non-zero exit becomes an IOException carrying the trimmed standard error.
        ADLResponse response = waitFor(start(new ADLRequest(url).addOption("--dump-json")), null);
        if (response.getExitCode() != 0) {
            throw new IOException(response.getErr());
        }
        // The whole standard output is parsed as one JSON document.
        return new ObjectMapper().readValue(response.getOut(), VideoInfo.class);
    }

    public void updateADL(final Context context, final ADLUpdater.UpdateCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // Each call starts its own thread, and the update's callbacks arrive on it.
                new ADLUpdater(context, releaseUrl, adlDir).update(callback);
            }
        }.start();
    }

    private Process start(ADLRequest request) throws IOException {
        List<String> command = new ArrayList<>();
        // The program's absolute path comes first, then the request's options, then its URL.
        command.add(new File(adlDir, PROGRAM_NAME).getAbsolutePath());
        command.addAll(request.buildCommand());
        return new ProcessBuilder(command).start();
    }

    private static ADLResponse waitFor(Process process, DownloadProgressCallback progressCallback) {
        final StringBuilder err = new StringBuilder();
        // Standard error gets its own reader so a full error pipe cannot stall the program while
        // standard output is read on this thread.
        Thread errReader = new Thread() {
            @Override
            public void run() {
                readLines(new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)), err, null);
            }
        };
        errReader.start();
        StringBuilder out = new StringBuilder();
        readLines(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)), out, progressCallback);
        int exitCode;
        try {
            // Joining the reader first makes err complete before it is used. An interrupt destroys
            // the process and reports exit code -1.
            errReader.join();
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            exitCode = -1;
        }
        // Standard output keeps its line endings, while standard error is trimmed.
        return new ADLResponse(exitCode, out.toString(), err.toString().trim());
    }

    private static void readLines(BufferedReader reader, StringBuilder text, DownloadProgressCallback progressCallback) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
                Matcher matcher = PROGRESS_PATTERN.matcher(line);
                // Every line is kept in text, but only a matching line raises a progress update,
                // and only when a callback was given.
                if (progressCallback != null && matcher.find()) {
                    float percent = Float.parseFloat(matcher.group(1));
                    // For "50.0% of 2.00MiB", total is 2.0 × 1048576 = 2097152 and the downloaded
                    // count is 1048576. The percent handed on is cut to an int, so 42.9 becomes
                    // 42.
                    long total = (long) (Double.parseDouble(matcher.group(2)) * unitSize(matcher.group(3)));
                    progressCallback.onProgressUpdate((int) percent, (long) (total * percent / 100), total);
                }
            }
        } catch (IOException e) {
            // The stream ends when the process is killed
        }
    }

    /**
     * Bytes in one unit: "KiB" and "KB" are 1024, "MiB" 1024², and so on.
     */
    private static long unitSize(String unit) {
        // The first letter's index in "BKMGT" is the power of 1024: "B" gives 1 byte, "KiB" 1024
        // and "GiB" 1073741824.
        int power = "BKMGT".indexOf(unit.toUpperCase(Locale.ROOT).charAt(0));
        return 1L << (10 * power);
    }

    public interface ADLResponseCallback {
        void onProcessFinish(ADLResponse adlResponse);
    }
}
