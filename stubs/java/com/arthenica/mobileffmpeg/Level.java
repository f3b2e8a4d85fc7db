/*
 * Stand-in for mobile-ffmpeg, which no registry serves (see README, "Stand-ins"): the work goes
 * to Debian's ffmpeg program.
 */
package com.arthenica.mobileffmpeg;

/**
 * FFmpeg's log levels, with the names its -loglevel option takes.
 */
public enum Level {
    AV_LOG_QUIET("quiet"),
    AV_LOG_PANIC("panic"),
    AV_LOG_FATAL("fatal"),
    AV_LOG_ERROR("error"),
    AV_LOG_WARNING("warning"),
    AV_LOG_INFO("info"),
    AV_LOG_VERBOSE("verbose"),
    AV_LOG_DEBUG("debug"),
    AV_LOG_TRACE("trace");

    private final String name;

    Level(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    static Level fromName(String name) {
        for (Level level : values()) {
            if (level.name.equals(name)) {
                return level;
            }
        }
        return AV_LOG_INFO;
    }
}
