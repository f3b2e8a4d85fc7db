/*
 * Stand-in for the IndicatorSeekBar library, which no registry serves (see README, "Stand-ins"):
 * a plain seek bar with the members the player dialog calls.
 */
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setMax(float max) {
        super.setMax((int) max);
    }

    public synchronized void setProgress(float progress) {
        super.setProgress((int) progress);
    }

    /**
     * Reports the user's drags: onSeeking for each move, and the start and end of the touch.
     */
    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onSeeking(new SeekParams(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
