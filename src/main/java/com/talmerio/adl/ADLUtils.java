/*
 * Static file helpers: recursive deletion, zip extraction that keeps entries and symlink targets
 * inside the target folder, reading a stream as text, copying between streams and files, and
 * saving an HTTP download to a file. unzip uses streamToString to read symlink targets and
 * copyStream to write file contents, and copyFile also delegates to copyStream. copyStream closes
 * both streams it is given, so callers hand over ownership of them.
 */
package com.talmerio.adl;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ADLUtils {

    /**
     * Deletes depth-first, children before their folder, because File.delete fails on a non-empty
     * folder. The first failure stops the walk with FileNotFoundException and leaves the rest in
     * place; a path that does not exist also fails, since delete returns false for it.
     */
    private static void deleteIfExists(File file) throws FileNotFoundException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for(File inner : files){
                deleteIfExists(inner);
            }
        }
        if(!file.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + file);
        }
    }

    /**
     * Turns any failure of the recursive walk into false, so a partly deleted tree can still
     * report false.
     */
    public static boolean delete(File file) {
        try{
            deleteIfExists(file);
            return true;
        } catch (FileNotFoundException e){
            return false;
        }
    }

    /**
     * Extracts every entry below directory, creating parent folders as needed; the first entry
     * that would escape throws IllegalAccessException, and entries written before it stay on disk.
     */
    public static void unzip(File file, File directory) throws IOException, ErrnoException, IllegalAccessException {
        try(ZipFile zip = new ZipFile(file)) {
            Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
            while(zipEntries.hasMoreElements()) {
                ZipArchiveEntry entry = zipEntries.nextElement();
                File currentFile = new File(directory, entry.getName());
                // The added separator makes the check strict: with directory /data/out, an entry
                // ../out2/x resolves to /data/out2/x, which starts with /data/out but not
                // /data/out/, so it is rejected, as is an entry resolving to the directory itself.
                if(!currentFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    throw new IllegalAccessException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    currentFile.mkdirs();
                } else {
                    if(entry.isUnixSymlink()) {
                        try(InputStream in = zip.getInputStream(entry)) {
                            // A symlink entry's content is its target path, read as UTF-8 text.
                            String target = streamToString(in, StandardCharsets.UTF_8);
                            File targetFile = new File(target);
                            // Relative targets resolve from the link's own folder: link a/l with
                            // target ../b points to directory/b and passes, while ../../x lands
                            // outside and is rejected; unlike entry names, the directory itself is
                            // an allowed target.
                            if (!targetFile.isAbsolute()) {
                                targetFile = new File(currentFile.getParentFile(), target);
                            }
                            String canonicalTarget = targetFile.getCanonicalPath();
                            String canonicalDirectory = directory.getCanonicalPath();
                            if (!canonicalTarget.equals(canonicalDirectory)
                                    && !canonicalTarget.startsWith(canonicalDirectory + File.separator)) {
                                throw new IllegalAccessException("Link target is outside of the target dir: " + entry.getName());
                            }
                            // The link keeps the archived target string, which may be relative.
                            // Os.symlink reports failures as ErrnoException. Its folder is created
                            // first, as for regular files.
                            currentFile.getParentFile().mkdirs();
                            Os.symlink(target, currentFile.getAbsolutePath());
                        }
                    } else {
                        currentFile.getParentFile().mkdirs();
                        try(InputStream in = zip.getInputStream(entry)) {
                            try(OutputStream out = new FileOutputStream(currentFile)) {
                                copyStream(in, out);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the whole stream with the given charset in 4096-char chunks; the stream is read to
     * its end but left open for the caller.
     */
    public static String streamToString(InputStream stream, Charset charset) throws IOException {
        char[] buffer = new char[ 1024 * 4 ];
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(stream, charset);
        int bytes = 0;

        while((bytes = reader.read(buffer,0,buffer.length)) > 0){
            builder.append(buffer, 0, bytes);
        }

        return builder.toString();
    }

    /**
     * Copies until read returns -1; a zero-byte read writes nothing and the loop goes on. Both
     * streams are closed on success, and on an IOException both are closed, ignoring close
     * failures, before the original exception is rethrown.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // copy data
            byte[] buffer = new byte[1024 * 4];
            int i;
            while ((i = in.read(buffer, 0, buffer.length)) >= 0) {
                out.write(buffer, 0, i);
            }

            // close
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            // cleanup
            try {
                in.close();
                out.close();
            } catch (Exception e2) {}

            // re-throw
            throw e;
        }
    }

    /**
     * copyStream closes the output and also the input, which try-with-resources then closes again;
     * a second close of a FileInputStream has no effect.
     */
    public static void copyFile(File in, File out) throws IOException {
        try (FileInputStream input = new FileInputStream(in)) {
            copyStream(input, new FileOutputStream(out));
        }
    }

    /**
     * Downloads the given URL to the destination file.
     *
     * @param urlString source URL of the copy
     * @param destination destination file to write to
     * @param connectionTimeout time in millis to abort the connect attempt
     * @param readTimeout time in millis to abort the read attempt
     * @throws IOException if an error occurs connecting or writing to or from the streams
     */
    public static void copyUrlToFile(String urlString, File destination, int connectionTimeout, int readTimeout) throws IOException {
        // Declared outside the try so the catch can close whatever was opened before a failure.
        HttpURLConnection urlConnection = null;
        InputStream stream = null;
        OutputStream out = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This plain Exception is wrapped into an IOException by the catch below, keeping
                // the code and message in the cause.
                throw new Exception("Invalid response code. Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
            }

            stream = urlConnection.getInputStream();
            out = new FileOutputStream(destination);

            // Using a 4kB buffer.
            final byte data[] = new byte[4096];
            int count;
            while ((count = stream.read(data)) != -1) {
                out.write(data, 0, count);
            }

            out.close();
            stream.close();
            urlConnection.disconnect();
        } catch (Exception e) {
            // Every failure, IOException included, is rethrown wrapped in a new IOException, so
            // the original error is its cause. Nothing here removes the destination, so a failed
            // download can leave a partial file behind.
            try {
                if (out != null)
                    out.close();

                if (stream != null)
                    stream.close();
            } catch (IOException e2) {
                // Closing streams failed, but error already occurred
            }

            if (urlConnection != null)
                urlConnection.disconnect();

            throw new IOException(e);
        }
    }
}
