package com.talmerio.adl.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The item as the downloader's --dump-json prints it; only the formats are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInfo {
    private List<VideoFormat> formats;

    public List<VideoFormat> getFormats() {
        return formats;
    }
}
