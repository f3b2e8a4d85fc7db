/*
 * Runs an asynchronous FFmpeg conversion to MP3 and turns FFmpeg's log output into progress
 * events. One global log callback, installed when the class loads, forwards each message to the
 * registered listeners whose execution id matches. encode() resets the state for a run, starts
 * FFmpeg, and registers a listener that parses the source duration, the size and time statistics,
 * and error lines. The completion callback reports success, cancel or error, unregisters that
 * listener and then calls onFinish. Each instance tracks one run at a time through its fields.
 */
package com.talmerio.rmdownload.encode;

import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.talmerio.android_util.Util;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MP3Encoder {
    /**
     * Matches a log message that consists only of a timestamp hh:mm:ss.cc, which is read as the
     * input duration.
     */
    private static final Pattern durationPattern = Pattern.compile("\\s*(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s*");
    /**
     * Matches an FFmpeg statistics line giving the size in kB, elapsed time, bitrate and speed.
     */
    private static final Pattern statisticsPattern = Pattern.compile("\\s*size=\\s*(\\d+)kB\\s+time=\\s*(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s+bitrate=\\s*\\d+\\.\\dkbits/s\\s+speed=\\s*\\d+(\\.\\d)*x\\s*");

    /**
     * Shared by all instances; the copy-on-write list lets listeners be added or removed while the
     * log callback iterates, without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<LogCallbackCustom> logCallbackCustomList = new CopyOnWriteArrayList<>();



    static {
        // The log level and the callback are set once per process and apply to every FFmpeg run.
        Config.setLogLevel(Level.AV_LOG_VERBOSE);
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage logMessage) {
                for(LogCallbackCustom callback : logCallbackCustomList){
                    if(logMessage.getExecutionId() == callback.getExecutionId()){
                        callback.onMessage(logMessage);
                    }
                }

            }
        });
    }

    private long duration;
    private long size;
    private long time;
    private int progress;
    /**
     * Zero means no run is active; it is set from executeAsync and cleared again when the run
     * completes.
     */
    private long executionId;
    private boolean canceled;
    private boolean finished;
    private MP3Encoder.LogCallbackCustom logCallbackCustom;
    private StringBuilder errorString;


    public void encode(File input, File output, EncodeOptions encodeOptions, Callback callback) {
        duration = 0;
        size = 0;
        time = 0;
        progress = 0;
        canceled = false;
        finished = false;
        executionId = 0;

        // -y lets FFmpeg overwrite an existing output file.
        String[] overwriteParam = {"-y", "-i", input.getAbsolutePath()};
        String[] encodeParams = encodeOptions.getParams();
        String[] outputParam = {output.getAbsolutePath()};
        String[] commandParams = Util.concatArrays(overwriteParam, encodeParams, outputParam);

        errorString = new StringBuilder();

        // A return code of zero is success, 255 is handled as a cancel, and any other code is an
        // error that carries the collected error lines.
        executionId = FFmpeg.executeAsync(commandParams, new ExecuteCallback() {
            @Override
            public void apply(long l, int returnCode) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                if (returnCode == 0) {
                    // Progress is set to 100 so listeners see completion even if the last
                    // statistics line showed less.
                    progress = 100;
                    callback.onProgress(progress, time, duration, size);
                    callback.onSuccess();
                } else if (returnCode == 255) {
                    canceled = true;
                    callback.onCancel();
                } else {
                    callback.onError(errorString.toString());
                }
                // The listener is removed and the id cleared before onFinish, so calling cancel()
                // after completion does nothing.
                logCallbackCustomList.remove(logCallbackCustom);
                finished = true;
                executionId = 0;
                callback.onFinish();
            }

        });

        logCallbackCustom = new LogCallbackCustom() {
            @Override
            public void onMessage(LogMessage logMessage) {
                Log.d(this.getClass().getName(), logMessage.getText());

                Matcher durationMatcher = durationPattern.matcher(logMessage.getText());
                // Only the first timestamp-only line is used while duration is still zero, e.g.
                // 00:03:20.45 gives (0*3600+3*60+20)*1000 = 200000 ms.
                if (duration == 0 && durationMatcher.matches()) {
                    int durationHour = Util.parseIntWithDefault(durationMatcher.group(1), 0);
                    int durationMinute = Util.parseIntWithDefault(durationMatcher.group(2), 0);
                    int durationSeconde = Util.parseIntWithDefault(durationMatcher.group(3), 0);
                    int durationHundredth = Util.parseIntWithDefault(durationMatcher.group(4), 0);
                    duration = (durationHour * 60 * 60 + durationMinute * 60 + durationSeconde) * 1000;
                    callback.onStart(duration);
                }

                Matcher statisticsMatcher = statisticsPattern.matcher(logMessage.getText());

                if (statisticsMatcher.matches()) {
                    // Size is reported in kB and stored in bytes, e.g. size=512kB gives 524288.
                    size = 1024 * Util.parseIntWithDefault(statisticsMatcher.group(1), 0);
                    int timeHour = Util.parseIntWithDefault(statisticsMatcher.group(2), 0);
                    int timeMinute = Util.parseIntWithDefault(statisticsMatcher.group(3), 0);
                    int timeSeconde = Util.parseIntWithDefault(statisticsMatcher.group(4), 0);
                    int timeHundredth = Util.parseIntWithDefault(statisticsMatcher.group(5), 0);
                    time = (timeHour * 60 * 60 + timeMinute * 60 + timeSeconde) * 1000;
                    // Progress is elapsed time over duration as a percentage: 100000 ms of 200000
                    // ms gives 50. It stays 0 until a duration is known.
                    progress = duration > 0 ? (int) ((double) time / (double) duration * 100d) : 0;
                    callback.onProgress(progress, time, duration, size);
                }

                // Error-level lines are collected one per line and become the message passed to
                // onError.
                if (logMessage.getLevel() == Level.AV_LOG_ERROR) {
                    if (MP3Encoder.this.errorString.length() > 0) {
                        errorString.append("\n");
                    }
                    errorString.append(logMessage.getText().trim());
                }



            }

            @Override
            public long getExecutionId() {
                // Read on every message, so the listener matches whatever id the current run
                // holds.
                return executionId;
            }
        };

        logCallbackCustomList.add(logCallbackCustom);
    }

    public void cancel(){
        // Ignored when no run is active, which covers calls before encode and after completion.
        if(executionId != 0) {
            FFmpeg.cancel(executionId);
        }
    }

    public static void cancelAll(){
        // Without an id, FFmpeg.cancel stops all running executions.
        FFmpeg.cancel();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Lets the static log callback route each message to the run whose id it carries.
     */
    interface LogCallbackCustom{
        void onMessage(LogMessage logMessage);
        long getExecutionId();
    }
    public interface Callback{
        void onStart(long duration);
        void onProgress(int progress, long time, long duration, long size);
        void onError(String errorMessage);
        void onSuccess();
        void onCancel();
        void onFinish();
    }
}
