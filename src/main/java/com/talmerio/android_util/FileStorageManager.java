package com.talmerio.android_util;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileStorageManager {

    private FileStorageManager() {
    }

    /**
     * The roots of the device's storages, the internal one first. Removable storages are found
     * from the app's external files folders, which lie at "root/Android/data/package/files".
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            if (index > 0) {
                path = path.substring(0, index);
            }
            if (!paths.contains(path) && new File(path).isDirectory()) {
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }
}
