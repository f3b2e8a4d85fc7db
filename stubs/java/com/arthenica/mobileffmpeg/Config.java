/*
 * Stand-in for mobile-ffmpeg, which no registry serves (see README, "Stand-ins").
 */
package com.arthenica.mobileffmpeg;

public class Config {
    private static volatile Level logLevel = Level.AV_LOG_INFO;
    private static volatile LogCallback logCallback;

    private Config() {
    }

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    static Level getLogLevel() {
        return logLevel;
    }

    /**
     * One callback for the log of every execution.
     */
    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    static void log(LogMessage message) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.apply(message);
        }
    }
}
