/*
 * Encodes tones made by ffmpeg with MP3Encoder and records every callback in order. encode returns
 * before the run ends, so each test polls until finish is recorded. The tests check a full run, a
 * canceled run and a run on a missing input.
 */
package com.talmerio.rmdownload.encode;

import static com.talmerio.rmdownload.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MP3EncoderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Tones are 8000 Hz sine waves; ffmpeg chooses the container from the extension, and a
     * non-zero exit fails the test.
     */
    private File tone(int seconds, String extension) throws Exception {
        File file = new File(temp.getRoot(), "tone" + seconds + "." + extension);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=sample_rate=8000:duration=" + seconds, file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /**
     * Records lifecycle callbacks as strings and progress percents apart from them; both lists are
     * synchronized because the test thread reads them while the run is still writing them.
     */
    private static class Events implements MP3Encoder.Callback {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStart(long duration) {
            events.add("start " + duration);
        }

        @Override
        public void onProgress(int percent, long time, long duration, long size) {
            progress.add(percent);
        }

        @Override
        public void onError(String errorMessage) {
            events.add("error " + errorMessage);
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    @Test
    public void encodesWithDurationAndProgress() throws Exception {
        File mp3 = new File(temp.getRoot(), "out.mp3");
        Events events = new Events();
        new MP3Encoder().encode(tone(20, "m4a"), mp3, new EncodeOptions().setBitRate(64), events);
        waitUntil("the encoding", 30000, () -> events.events.contains("finish"));

        // A 20 s tone reports a duration of 20000, so durations are in milliseconds; a full run
        // ends with success and then finish, and the last percent is 100.
        assertEquals(List.of("start 20000", "success", "finish"), events.events);
        assertEquals(Integer.valueOf(100), events.progress.get(events.progress.size() - 1));
        assertTrue(mp3.length() > 0);
    }

    @Test
    public void cancelAndErrorsEndTheRun() throws Exception {
        MP3Encoder encoder = new MP3Encoder();
        Events events = new Events();
        // An hour takes seconds to encode, so the run is still going when it is canceled
        encoder.encode(tone(3600, "wav"), new File(temp.getRoot(), "long.mp3"), new EncodeOptions(), events);
        waitUntil("the start", 30000, () -> !events.events.isEmpty());
        encoder.cancel();
        waitUntil("the cancel", 30000, () -> events.events.contains("finish"));
        // A canceled run reports cancel instead of success, still ends with finish, and isCanceled
        // stays true afterwards.
        assertEquals(List.of("start 3600000", "cancel", "finish"), events.events);
        assertTrue(encoder.isCanceled());

        Events failed = new Events();
        new MP3Encoder().encode(new File(temp.getRoot(), "missing.m4a"), new File(temp.getRoot(), "x.mp3"), new EncodeOptions(), failed);
        waitUntil("the failure", 30000, () -> failed.events.contains("finish"));
        // A missing input gives exactly two events, an error naming the file and then finish, with
        // no start.
        assertEquals(2, failed.events.size());
        assertTrue(failed.events.get(0).startsWith("error ") && failed.events.get(0).contains("missing.m4a"));
        assertFalse(failed.events.contains("success"));
    }
}
