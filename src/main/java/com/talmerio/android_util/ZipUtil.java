/*
 * Packs a directory tree or a single file into a zip archive, and unpacks archives into a
 * directory, using java.util.zip streams with Commons IO. Compression walks the tree recursively
 * and writes one entry per regular file, named by its path under the source root. Extraction reads
 * entries in order and checks each one's canonical path before writing.
 */
package com.talmerio.android_util;

import androidx.core.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class ZipUtil {

  private ZipUtil() {
  }

  public static void compressDirectory(File sourceDir, File targetZipFile) throws IOException {
    // A missing source fails here with an IllegalStateException, before the target file is opened.
    Preconditions.checkState(sourceDir.exists(), String.format("Source directory is not exists: %s", sourceDir));
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetZipFile))) {
      compressDirectory(sourceDir.getAbsoluteFile(), sourceDir, zos);
    }
  }

  public static void compressDirectory(File sourceDir, File folder, ZipOutputStream zos) throws IOException {
    // listFiles returns null for a non-directory or on an I/O error, and checkNotNull turns that
    // into an exception. Directories add no entries of their own, so empty ones are not stored.
    for (File file : Preconditions.checkNotNull(folder.listFiles())) {
      if (file.isDirectory()) {
        compressDirectory(sourceDir, new File(folder, file.getName()), zos);
      } else {
        compressFile(zos, file, getRelativeZipEntryName(sourceDir, file));
      }
    }
  }

  private static String getRelativeZipEntryName(File sourceDir, File file) {
    // For source /data/x and file /data/x/sub/a.txt this yields /sub/a.txt, keeping the leading
    // separator.
    return StringUtils.removeStart(file.getAbsolutePath(), sourceDir.getAbsolutePath());
  }

  public static void compressFile(File sourceFile, File targetZipFile) throws IOException {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetZipFile))) {
      compressFile(zos, sourceFile, sourceFile.getName());
    }
  }

  private static void compressFile(ZipOutputStream zos, File sourceFile, String fileName) throws IOException {
    ZipEntry zipEntry = new ZipEntry(fileName);
    // putNextEntry closes any entry still open, so files can be written back to back.
    zos.putNextEntry(zipEntry);
    try (FileInputStream fis = new FileInputStream(sourceFile)) {
      IOUtils.copy(fis, zos);
    }
  }

  public static void extractArchive(File targetDir, File srcArchive) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(srcArchive))) {
      extractStream(targetDir, in);
    }
  }

  public static void extractStream(File targetDir, ZipInputStream zis) throws IOException {
    ZipEntry zipEntry = zis.getNextEntry();
    while (zipEntry != null) {
      extractEntry(targetDir, zis, zipEntry);
      zipEntry = zis.getNextEntry();
    }
    zis.closeEntry();
  }

  private static void extractEntry(File targetDir, ZipInputStream zis, ZipEntry zipEntry) throws IOException {
    File newFile = newFile(targetDir, zipEntry);
    if (zipEntry.isDirectory()) {
      FileUtils.forceMkdir(newFile);
    } else {
      FileUtils.forceMkdirParent(newFile);
      try (FileOutputStream fos = new FileOutputStream(newFile)) {
        // Copying from the zip stream stops at the end of the current entry, not at the end of the
        // archive.
        IOUtils.copy(zis, fos);
      }
    }
  }

  private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
    File destFile = new File(destinationDir, zipEntry.getName());

    String destDirPath = destinationDir.getCanonicalPath();
    String destFilePath = destFile.getCanonicalPath();

    // Adding the separator keeps a sibling such as /out2 from passing as inside /out. It also
    // rejects entries that resolve to the target itself or climb out of it.
    if (!destFilePath.startsWith(destDirPath + File.separator)) {
      throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
    }

    return destFile;
  }
}
