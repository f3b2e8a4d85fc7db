/*
 * Stand-in for the IndicatorSeekBar library, which no registry serves (see README, "Stand-ins").
 */
package com.warkiz.widget;

public class SeekParams {
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
