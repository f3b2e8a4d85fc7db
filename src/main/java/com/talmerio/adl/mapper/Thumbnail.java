/*
 * Read-only Jackson holder for a thumbnail's url and id; other JSON fields are ignored.
 */
package com.talmerio.adl.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Thumbnail {
    private String url, id;

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }
}
