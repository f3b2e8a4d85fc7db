package com.talmerio.adl;

/**
 * How one run of the downloader ended, with what it printed.
 */
public class ADLResponse {
    private int exitCode;
    private String out;
    private String err;

    public ADLResponse(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOut() {
        return out;
    }

    public String getErr() {
        return err;
    }
}
