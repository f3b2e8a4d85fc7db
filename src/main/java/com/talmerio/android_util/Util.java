/*
 * Unrelated static helpers: human-readable sizes, joining string arrays, integer parsing with a
 * fallback, and a null-aware array search.
 */
package com.talmerio.android_util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * Human readable size: si uses powers of 1000 (kB, MB), otherwise powers of 1024 (KiB, MiB).
     * For example 1536 gives "1.5 KiB", and 999 gives "999 B".
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest whole power of the unit not above bytes. With si, 1500000 gives exp 2
        // and prefix "M", printed as "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // The default locale picks the decimal mark, so some devices show "1,5 MB".
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String[] concatArrays(String[]... arrays) {
        List<String> all = new ArrayList<>();
        for (String[] array : arrays) {
            all.addAll(Arrays.asList(array));
        }
        return all.toArray(new String[0]);
    }

    public static int parseIntWithDefault(String number, int defaultValue) {
        try {
            // Any text parseInt rejects, including null, empty or out of int range, yields
            // defaultValue.
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean arrayContains(String[] array, String value) {
        for (String item : array) {
            // Compares with equals, and a null value matches only a null item.
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
