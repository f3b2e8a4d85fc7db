/*
 * Stores and reads string values in one private SharedPreferences file, through static methods
 * only.
 */
package com.talmerio.adl;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
    private SharedPrefsHelper() {

    }

    private static final String sharedPrefsName = "adl-lib";

    public static void update(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public static String get(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        return prefs.getString(key, null);
    }
}
