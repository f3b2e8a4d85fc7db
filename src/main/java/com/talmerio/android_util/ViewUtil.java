/*
 * Small view helpers. Margins are set only when the view's layout params support them; otherwise
 * the call does nothing. dp values are turned into rounded pixels using the screen density.
 */
package com.talmerio.android_util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtil {

    private ViewUtil() {
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static int dpToPix(Context context, int dp) {
        // With density 2.625, 10 dp gives 26.25, which rounds to 26 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
