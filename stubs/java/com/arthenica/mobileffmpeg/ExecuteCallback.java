/*
 * Stand-in for mobile-ffmpeg, which no registry serves (see README, "Stand-ins").
 */
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
