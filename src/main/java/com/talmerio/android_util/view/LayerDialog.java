/*
 * Shows layer_dialog_layout as a title-less dialog that back and outside touches cannot close. It
 * has no dimming and a transparent window background, so only the layout's own content shows over
 * the activity.
 */
package com.talmerio.android_util.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import com.talmerio.android_util.R;

public class LayerDialog extends AppCompatDialog {

    public LayerDialog(Activity activity)
    {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is installed, which super.onCreate and
        // setContentView begin, so this call has to come first.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_dialog_layout);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        getWindow().setDimAmount(0);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
