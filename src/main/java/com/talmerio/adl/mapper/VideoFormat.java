package com.talmerio.adl.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One downloadable format of an item; other JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoFormat {
    private String url, ext, protocol;
    private double abr;

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }

    public String getProtocol() {
        return protocol;
    }

    public double getAbr() {
        return abr;
    }
}
