/*
 * Stand-in for mobile-ffmpeg, which no registry serves (see README, "Stand-ins").
 */
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage logMessage);
}
