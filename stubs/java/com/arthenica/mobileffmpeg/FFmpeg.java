/*
 * Stand-in for mobile-ffmpeg, which no registry serves (see README, "Stand-ins"): each execution
 * runs Debian's ffmpeg program on a thread of its own. Its log goes to Config's log callback,
 * message by message as FFmpeg's log calls write it: a line whose level ffmpeg tags, with the
 * duration of an input as a message of its own. A canceled execution ends with 255.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final int RETURN_CODE_CANCEL = 255;

    private static final Pattern LEVEL_TAG = Pattern.compile("^(\\[[^\\]]+ @ [^\\]]+\\] )?\\[([a-z]+)\\] ");
    private static final Pattern DURATION = Pattern.compile("^(\\s*Duration: )(\\d\\d:\\d\\d:\\d\\d\\.\\d\\d)(.*)$");

    private static final AtomicLong nextExecutionId = new AtomicLong(3000);
    private static final Map<Long, Execution> executions = new ConcurrentHashMap<>();

    private FFmpeg() {
    }

    /**
     * Starts ffmpeg with the arguments and returns the execution's id at once.
     */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        final long executionId = nextExecutionId.getAndIncrement();
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.add("-loglevel");
        command.add("level+" + Config.getLogLevel().getName());
        for (String argument : arguments) {
            command.add(argument);
        }

        final Execution execution = new Execution();
        executions.put(executionId, execution);
        new Thread() {
            @Override
            public void run() {
                int returnCode;
                try {
                    Process process = new ProcessBuilder(command).start();
                    execution.setProcess(process);
                    readLog(executionId, process);
                    returnCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    Config.log(new LogMessage(executionId, Level.AV_LOG_ERROR, e.getMessage()));
                    returnCode = 1;
                }
                executions.remove(executionId);
                callback.apply(executionId, execution.isCanceled() ? RETURN_CODE_CANCEL : returnCode);
            }
        }.start();
        return executionId;
    }

    public static void cancel(long executionId) {
        Execution execution = executions.get(executionId);
        if (execution != null) {
            execution.cancel();
        }
    }

    public static void cancel() {
        for (Execution execution : executions.values()) {
            execution.cancel();
        }
    }

    /**
     * ffmpeg ends its progress lines with a carriage return, the others with a new line.
     */
    private static void readLog(long executionId, Process process) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            Level level = Config.getLogLevel();
            Matcher tag = LEVEL_TAG.matcher(line);
            if (tag.find()) {
                level = Level.fromName(tag.group(2));
                line = (tag.group(1) != null ? tag.group(1) : "") + line.substring(tag.end());
            }
            Matcher duration = DURATION.matcher(line);
            if (duration.matches()) {
                for (int i = 1; i <= 3; i++) {
                    Config.log(new LogMessage(executionId, level, duration.group(i)));
                }
            } else {
                Config.log(new LogMessage(executionId, level, line));
            }
        }
    }

    private static class Execution {
        private Process process;
        private boolean canceled;

        synchronized void setProcess(Process process) {
            this.process = process;
            if (canceled) {
                process.destroy();
            }
        }

        synchronized void cancel() {
            canceled = true;
            if (process != null) {
                process.destroy();
            }
        }

        synchronized boolean isCanceled() {
            return canceled;
        }
    }
}
