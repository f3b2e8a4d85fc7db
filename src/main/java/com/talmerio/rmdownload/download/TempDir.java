/*
 * Supplies two working directories under the app's internal files directory, "temp" for raw
 * downloads and "conv" for MP3 output. Each getter creates its directory when asked for it, and
 * the clean methods empty them on demand.
 */
package com.talmerio.rmdownload.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class TempDir {

    public static File tempDirFile(Context context){
        File tempDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "temp");
        // The result of mkdirs is ignored; it is false when the directory already exists.
        tempDir.mkdirs();
        return tempDir;
    }

    public static File convDirFile(Context context){
        File convDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "conv");
        convDir.mkdirs();
        return convDir;
    }


    public static Uri tempDirUri(Context context){
        return Uri.fromFile((tempDirFile(context)));
    }

    public static Uri convDirUri(Context context){
        return Uri.fromFile((convDirFile(context)));
    }

    public static void cleanTempDir(Context context){
        File tempDir = tempDirFile(context);
        // listFiles returns null when the path is not a readable directory. Only direct children
        // are deleted, and File.delete fails on a subdirectory that is not empty.
        if(tempDir != null && tempDir.listFiles() != null){
            for (File file: tempDir.listFiles()){
                file.delete();
            }

        }
    }

    public static void cleanConvDir(Context context){
        File convDir = convDirFile(context);
        if(convDir != null && convDir.listFiles() != null){
            for (File file: convDir.listFiles()){
                file.delete();
            }

        }
    }
}
