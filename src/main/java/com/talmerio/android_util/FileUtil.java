package com.talmerio.android_util;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * The text after the last dot of the name, or "" when there is none.
     */
    public static String getFileExtension(String name) {
        return FilenameUtils.getExtension(name);
    }

    /**
     * Directories first, then by name, ignoring case.
     */
    public static Comparator<File> fileComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    /**
     * The file itself when it does not exist, else the first free "name_N.ext" beside it.
     */
    public static File getNotExistFile(File file) {
        if (!file.exists()) {
            return file;
        }
        String base = FilenameUtils.getBaseName(file.getName());
        String extension = FilenameUtils.getExtension(file.getName());
        String suffix = extension.isEmpty() ? "" : "." + extension;
        File candidate;
        int i = 1;
        do {
            candidate = new File(file.getParentFile(), base + "_" + i++ + suffix);
        } while (candidate.exists());
        return candidate;
    }
}
