/*
 * Animates a view's height between zero and its measured height by rewriting its layout height on
 * each frame and requesting layout. Expanding ends at wrap-content, and collapsing ends with the
 * view gone.
 */
package com.talmerio.android_util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimation {

    public static void expandViewVertical(final View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();
        // Only a hidden view expands. Zeroing the height before making it visible keeps the first
        // frame from showing it at full size.
        if(!view.isShown()) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Setting wrap-content on the last frame, instead of the fixed target, lets
                    // the view resize later.
                    view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                    view.requestLayout();
                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // Duration grows with height: a 300-pixel view takes 500 milliseconds.
            a.setDuration(targetHeight + 200);
            view.startAnimation(a);
        }
    }

    public static void collapseViewVertical(final View view) {
        // Starts from the last measured height, so a view that was never measured gives 0 and just
        // turns gone after 200 milliseconds.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(initialHeight + 200);
        view.startAnimation(a);
    }

}
