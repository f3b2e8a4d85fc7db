/*
 * Forces the action bar's overflow menu button to show by setting the hardware-menu-key flag of
 * ViewConfiguration to false through reflection.
 */
package com.talmerio.android_util;

import android.app.Activity;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public final class ActivityUtil {

    private ActivityUtil() {
    }

    /**
     * Shows the overflow menu button even on devices with a hardware menu key.
     */
    public static void getOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            // Any failure, for example the field not existing on this Android version, is only
            // logged and the menu is left as it was.
            Log.e(ActivityUtil.class.getName(), Log.getStackTraceString(e));
        }
    }
}
