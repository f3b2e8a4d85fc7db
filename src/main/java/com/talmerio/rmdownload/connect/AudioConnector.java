package com.talmerio.rmdownload.connect;

import com.talmerio.adl.ADL;
import com.talmerio.adl.mapper.VideoFormat;
import com.talmerio.adl.mapper.VideoInfo;

/**
 * Finds the stream URLs of a media item through the downloader's info call.
 */
public class AudioConnector {

    /**
     * The item is looked up on a worker thread, and the callback is called from it.
     */
    public static void getAudioFormatsAsync(final String id, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                AudioFormats audioFormats;
                try {
                    audioFormats = new AudioFormats(ADL.getInstance().getInfo(id));
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                if (audioFormats.getFormatM4A() == null) {
                    callback.onError(new Exception("No M4A audio for " + id));
                } else {
                    callback.onSuccess(audioFormats);
                }
            }
        }.start();
    }

    public interface Callback {
        void onSuccess(AudioFormats audioFormats);

        void onError(Exception e);
    }

    public static class AudioFormats {
        private AudioFormat formatM4A;

        /**
         * Of the M4A formats, the one with the highest audio bitrate.
         */
        AudioFormats(VideoInfo videoInfo) {
            VideoFormat best = null;
            for (VideoFormat format : videoInfo.getFormats()) {
                if ("m4a".equals(format.getExt()) && (best == null || format.getAbr() > best.getAbr())) {
                    best = format;
                }
            }
            if (best != null) {
                formatM4A = new AudioFormat(best.getUrl(), best.getProtocol() != null && best.getProtocol().contains("dash"));
            }
        }

        public AudioFormat getFormatM4A() {
            return formatM4A;
        }
    }

    public static class AudioFormat {
        private String url;
        private boolean dash;

        AudioFormat(String url, boolean dash) {
            this.url = url;
            this.dash = dash;
        }

        public String getUrl() {
            return url;
        }

        public boolean isDash() {
            return dash;
        }
    }
}
