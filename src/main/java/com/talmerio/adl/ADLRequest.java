package com.talmerio.adl;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloader's arguments: the options in the order they were added, then the URL.
 */
public class ADLRequest {
    private String url;
    private List<String> options = new ArrayList<>();

    public ADLRequest(String url) {
        this.url = url;
    }

    public ADLRequest addOption(String option, String value) {
        options.add(option);
        options.add(value);
        return this;
    }

    public ADLRequest addOption(String option) {
        options.add(option);
        return this;
    }

    public List<String> buildCommand() {
        List<String> command = new ArrayList<>(options);
        command.add(url);
        return command;
    }
}
