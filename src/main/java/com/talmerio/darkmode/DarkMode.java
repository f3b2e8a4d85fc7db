/*
 * Chooses one of four styles from the saved dark-mode preference and from whether the activity is
 * translucent. DarkModeActivity applies it in onCreate. After each resume, checkTheme compares the
 * theme in use with what the preference now calls for, and a mismatch recreates the activity.
 * switchTheme writes the preference and runs that same check at once.
 */
package com.talmerio.darkmode;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;

public class DarkMode {

    public static void applyTheme(DarkModeActivity activity) {
        int themeId = getThemeId(isEnabled(activity), activity.isTranslucent());
        activity.setTheme(themeId);
        // Stored as the fallback that getCurrentThemeId returns when reflection fails.
        activity.appliedThemeId = themeId;
    }

    public static boolean checkTheme(DarkModeActivity activity) {
        boolean isDarkTheme = isEnabled(activity);
        int currentTheme = getCurrentThemeId(activity);
        return currentTheme == getThemeId(isDarkTheme, activity.isTranslucent());
    }

    public static void switchTheme(DarkModeActivity activity, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putBoolean(activity.getString(R.string.pref_key_dark_mode), enabled).apply();
        activity.recreateIfThemeChanges();
    }

    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_dark_mode), false);
    }

    private static int getThemeId(boolean isDarkTheme, boolean isTranslucent) {
        // For example, dark enabled on a translucent activity gives dm_theme_translucent_dark, and
        // dark disabled on an opaque one gives dm_theme_normal.
        if(!isTranslucent) {
            if(isDarkTheme) {
                return R.style.dm_theme_dark;
            }
            return R.style.dm_theme_normal;
        }
        else {
            if(isDarkTheme) {
                return R.style.dm_theme_translucent_dark;
            }
            return R.style.dm_theme_translucent_normal;
        }
    }

    private static int getCurrentThemeId(DarkModeActivity activity) {
        int themeId;
        try{
            // If reading the theme by reflection fails, the id that applyTheme set is returned.
            Method method = Context.class.getMethod("getThemeResId");
            method.setAccessible(true);
            themeId = (int)method.invoke(activity);
        }
        catch (Exception e) {
            Log.e(DarkMode.class.getName(),  Log.getStackTraceString(e));
            themeId = activity.appliedThemeId;
        }
        return themeId;
    }

}
