/*
 * A dialog that shows only a spinning progress bar on a transparent, untitled window. The bar is
 * built in the constructor, so setColor works whether or not the dialog has been shown yet.
 */
package com.talmerio.android_util.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Modal dialog with a spinning progress bar. It is not cancelable unless the caller makes it so.
 */
public class WaitDialog extends AppCompatDialog {

    private ProgressBar progressBar;

    public WaitDialog(Activity activity) {
        super(activity);
        progressBar = new ProgressBar(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is set, or the window
        // rejects the request.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(progressBar);
        // The transparent background removes the dialog frame, leaving just the spinning bar
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tinting needs Lollipop; on older versions nothing happens and the bar keeps its
            // default color.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }
}
