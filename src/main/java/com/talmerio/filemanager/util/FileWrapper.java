package com.talmerio.filemanager.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.documentfile.provider.DocumentFile;

import com.talmerio.android_util.FileUtil;
import com.talmerio.android_util.MimeTypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class FileWrapper implements Parcelable {

    private String uriString;

    private ContextProvider contextProvider;

    private static final String LOG_TAG = "FileWrapper";

    /**
     * Supplies the {@link Context} used for content resolver access. The provider
     * is not written to a {@link Parcel}, so an unparcelled instance needs
     * {@link #provideContext(ContextProvider)} before it can use content uris.
     */
    public interface ContextProvider {
        public Context getContext();
    }

    /**
     * Matches names of the form "name.ext (n)", as produced when a document
     * with the same name already exists.
     */
    private static Pattern createFilePattern = Pattern.compile("(.+)\\.([a-zA-Z0-9]+)\\s\\(([0-9]+)\\)$");

    /**
     * The provider returns the application context on each call, not the context that was passed
     * in.
     */
    public FileWrapper(@NonNull Context context, @NonNull Uri uri) {
        // Set the uri to ensure consistency
        setUri(uri);

        // Set the context so that this instance will maintain a context
        provideContext(new ContextProvider() {
            @Override
            public Context getContext() {
                return context.getApplicationContext();
            }
        });
    }

    /**
     * Used for children of this wrapper so they reuse the same provider.
     */
    private  FileWrapper(@NonNull ContextProvider contextProvider, @NonNull Uri uri) {
        // Set the uri to ensure consistency
        setUri(uri);

        // Set the context so that this instance will maintain a context
        this.contextProvider = contextProvider;
    }

    /**
     * The string is stored as given, without being parsed, so it is only checked when getUri
     * parses it.
     */
    public FileWrapper(@NonNull Context context, @NonNull String uriString) {
        this.uriString = uriString;

        // Set the context provider so that this instance will maintain a context
        provideContext(new ContextProvider() {
            @Override
            public Context getContext() {
                return context.getApplicationContext();
            }
        });
    }

    private FileWrapper(@NonNull ContextProvider contextProvider, @NonNull String uriString) {
        this.uriString = uriString;
        this.contextProvider = contextProvider;
    }

    /**
     * Only the uri string is restored; it must be read in the same order writeToParcel writes it.
     * The context provider stays null until provideContext is called.
     */
    protected FileWrapper(Parcel in) {
        uriString = in.readString();
    }

    /**
     * Gets the {@link Uri} of this {@link FileWrapper} object.
     */
    public Uri getUri() {
        // A null uri string yields a null uri instead of an empty one; callers such as length and
        // getType check for this.
        if (uriString != null) {
            return Uri.parse(uriString);
        }
        return null;
    }

    /**
     * Sets the {@link Uri} of this {@link FileWrapper} object.
     * @param uri - The uri to be stored on this object; a null uri is ignored.
     */
    public void setUri(@Nullable Uri uri) {
        // Keep the previous uri if none is given
        if (uri != null) {
            this.uriString = uri.toString();
        }
    }

    /**
     * Checks if this object has a <code>file://</code> URI scheme.
     */
    public boolean isFileScheme() {
        // The comparison is against the exact "file" scheme constant; any other scheme is handled
        // through the content resolver.
        return getUri().getScheme().equals(ContentResolver.SCHEME_FILE);
    }

    /**
     * Gets the string representation of this {@link FileWrapper}.
     * The string representation is the uri string, or an empty string if there is none.
     * @return The standard string representation of a {@link FileWrapper}
     */
    @NonNull
    @Override
    public String toString() {
        // The result is never null, unlike getUriString.
        if (uriString == null) {
            return "";
        } else return uriString;
    }

    /**
     * Gets a {@link File} object for the path of the underlying uri.
     * This is only meaningful for <code>file://</code> uris.
     * @return A {@link File} built from the path of this object's uri.
     */
    @NonNull
    public File getFile() {
        return new File(getUri().getPath());
    }

    /**
     * Returns this {@link FileWrapper} object as a {@link DocumentFile}.
     * A tree uri is tried first, then a single uri.
     * @return The <code>DocumentFile</code> represented by this <code>FileWrapper</code>.
     * @throws DocumentFileException When neither a tree nor a single document could be created.
     */
    @Nullable
    public DocumentFile getDocumentFile() throws DocumentFileException {
        try {
            // fromTreeUri is tried first and throws for a uri that is not a tree; the
            // single-document form is then used. The result may still be null, which is why
            // canRead and canWrite test for it.
            return DocumentFile.fromTreeUri(context(), getUri());
        } catch (Exception e) {

            // Well... try a single uri if tree fails
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            
            try {
                return DocumentFile.fromSingleUri(context(), getUri());
            } catch (Exception e2) {
                Log.e(LOG_TAG, Log.getStackTraceString(e2));
                // Only the second failure is reported to the caller; the first is logged.
                throw new DocumentFileException(e2.getMessage());
            }
        }
    }

    /**
     * Checks if this {@link FileWrapper} object actually exists and is accessible.
     * {@link File#exists()} is used for <code>file://</code> uris; otherwise the object
     * exists if its file info can be queried, else {@link DocumentFile#exists()} decides.
     * @return A boolean indicating if this {@link FileWrapper} object exists.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */

    public boolean exists() throws DocumentFileException {
        if (isFileScheme()) {
            return getFile().exists();
        }

        try {
            // A failure here is not fatal; the DocumentFile lookup below is the fallback. Every
            // getter that checks getFileInfo before reading it runs the query twice.
            if (getFileInfo() != null) {
                return true;
            }
        } catch (Exception e) {}

        return getDocumentFile().exists();
    }

    /**
     * Gets the display name for this {@link FileWrapper} object. {@link File#getName()} is used
     * for <code>file://</code> uris, else the queried file info or {@link DocumentFile#getName()}.
     * @return The display name of this {@link FileWrapper} object.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */
    @Nullable
    public String getName() throws DocumentFileException {
        if (isFileScheme()) {
            return getFile().getName();
        }

        try {
            if (getFileInfo() != null) {
                return getFileInfo().getName();
            }
        } catch (Exception e) {}

        return getDocumentFile().getName();
    }

    /**
     * Gets the size of this {@link FileWrapper} object. {@link File#length()} is used for
     * <code>file://</code> uris, else the queried file info or {@link DocumentFile#length()}.
     * @return The length of this {@link FileWrapper} object, or -1 if there is no uri.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */
    public long length() throws DocumentFileException {

        // -1 marks a missing uri, distinct from a real length of 0.
        if (getUri() == null) {
            return -1;
        }

        if (isFileScheme()) {
            return getFile().length();
        }

        try {
            if (getFileInfo() != null) {
                return getFileInfo().length();
            }
        } catch (Exception e) {}

        return getDocumentFile().length();
    }

    /**
     * Gets the mime type of this {@link FileWrapper} object, or null if there is no uri.
     * For <code>file://</code> uris the type is looked up from the file extension, else the
     * queried file info or {@link DocumentFile#getType()} is used.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */

    public String getType() throws DocumentFileException {

        if (getUri() == null) {
            return null;
        }

        if (isFileScheme()) {
            // Hand the task off to MimeTypeUtil to get the actual mime type
            return MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FileUtil.getFileExtension(getFile().getName()));
        }

        try {
            if (getFileInfo() != null) {
                return getFileInfo().getType();
            }
        } catch (Exception e) {}
        return getDocumentFile().getType();
    }

    /**
     * Gets the last modified date of this file in milliseconds.
     * {@link File#lastModified()} is used for <code>file://</code> uris, else the
     * queried file info or {@link DocumentFile#lastModified()}.
     * @return The last modified date of this file.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */
    public long lastModified() throws DocumentFileException {
        if (isFileScheme()) {
            return getFile().lastModified();
        }

        try {
            if (getFileInfo() != null) {
                return getFileInfo().lastModified();
            }
        } catch (Exception e) {}

        return getDocumentFile().lastModified();
    }

    /**
     * Checks if this {@link FileWrapper} object can be read from directly.
     * {@link File#canRead()} is used for <code>file://</code> uris, else
     * {@link DocumentFile#canRead()}, or an attempt to read from an input stream.
     * @return A boolean indicating if the given <code>DocumentFile</code> can be read.
     */
    public boolean canRead(){
        // Check if the scheme of the underlying uri is that of file
        if (isFileScheme()) {
            return getFile().canRead();
        }

        InputStream stream = null;

        // Without a DocumentFile, try to read a byte through the
        // content resolver.
        try {
            // A null DocumentFile falls through to a real read. If the content resolver can open
            // the uri and yield a byte, it is taken as readable.
            DocumentFile file = getDocumentFile();
            if (file != null) {
                return file.canRead();
            } else {
                stream = context().getContentResolver().openInputStream(getUri());
                stream.read();
                stream.close();
                return true;
            }

        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception r) {}
            
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Checks if this file can be written to. {@link File#canWrite()} is used for <code>file://</code>
     * uris, else {@link DocumentFile#canWrite()}, or an attempt to open an output stream.
     * @return A boolean indicating whether the given file can be written to directly.
     */
    public boolean canWrite(){
        if (isFileScheme()) {
            return getFile().canWrite();
        }

        // Without a DocumentFile, try to open an output stream
        // through the content resolver, in append mode so the content is kept.
        OutputStream stream = null;
        try {
            // When no DocumentFile is available, being able to open an output stream is taken to
            // mean the uri is writable.
            DocumentFile file = getDocumentFile();
            if (file != null) {
                return file.canWrite();
            } else {
                stream = context().getContentResolver().openOutputStream(getUri(), "wa");
                stream.close();
                return true;
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception r) {}

            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Checks if the given {@link FileWrapper} object is a file.
     * @return A boolean indicating if this {@link FileWrapper} object is a file.
     * @throws DocumentFileException If the {@link DocumentFile} could not be obtained.
     */
    public boolean isFile() throws DocumentFileException, SDKLevelException {

        if (isFileScheme()) {
            return getFile().isFile();
        }

        try {
            if (getFileInfo() != null) {
                return getFileInfo().isFile();
            }
        } catch (Exception e) {}

        return getDocumentFile().isFile();
    }

    /**
     * Checks if the given {@link FileWrapper} object is a directory.
     * @return A boolean indicating if the given {@link FileWrapper} object is a directory.
     */
    public boolean isDirectory() throws DocumentFileException, SDKLevelException{

        if (isFileScheme()) {
            return getFile().isDirectory();
        }

        try {
            // First try the queried file info; if that fails,
            // fall back to the DocumentFile
            if (getFileInfo() != null) {
                return getFileInfo().isDirectory();
            }
        } catch (Exception e) {}

        return getDocumentFile().isDirectory();

    }

    /**
     * Renames this {@link FileWrapper} object to the given name.
     * {@link File#renameTo(File)} is used for <code>file://</code> uris,
     * else {@link DocumentFile#renameTo(String)}.
     * @return A boolean indicating whether this operation has been successful.
     */
    public boolean rename(String newName){

        if (isFileScheme()) {
            // Create a new file object for the new location and
            // rename this object's underlying file to that.
            File destination = new File(getFile().getParent(), newName);
            // The new name is resolved against the current parent directory, so the file stays in
            // the same folder unless the name contains separators.
            return getFile().renameTo(destination);
        }

        try {

            // Rename the underlying documentfile
            return getDocumentFile().renameTo(newName);
        } catch (FileWrapper.DocumentFileException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Deletes the file represented by this {@link FileWrapper} object.
     * {@link File#delete()} is used for <code>file://</code> uris,
     * else {@link DocumentFile#delete()}.
     * @return A boolean indicating whether the deletion operation was successful.
     */
    public boolean delete(){
        if (isFileScheme()) {
            return getFile().delete();
        }

        try {
            return getDocumentFile().delete();
        } catch (DocumentFileException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Gets the {@link Uri} string of the underlying file. 
     * @return The uri string of this {@link FileWrapper}, or null if none is set.
     */
    @Nullable
    public String getUriString(){
        return uriString;
    }

    /**
     * Attempts to create a file inside this {@link FileWrapper} object
     * with the given display name.
     * This method will throw an {@link IOException} if the underlying file
     * is not a directory.
     * @param displayName The display name of the file to be created. (Note that this is not the real file name that will be created)
     * @return The <code>FileWrapper</code> object representing this file if it is created, else an <code>Exception</code> will be thrown.
     * @throws IOException when the given object is not a directory, or the file cannot be created.
     * @throws DocumentFileException if the {@link DocumentFile} could not be obtained.
     */
    public FileWrapper createFile(String displayName) throws IOException, DocumentFileException {

        if (isFileScheme()) {
            if (getFile().isDirectory()) {

                // Get the target file without worrying about a file that
                // exists on that location (This method automatically renames
                // the target path), then create the file.
                File target = FileUtil.getNotExistFile(new File(getFile(), displayName));
                // The parent is created because displayName may contain path separators, which put
                // the target in a subdirectory.
                File parent = target.getParentFile();

                // make parent dirs if not exist
                if (!parent.exists())
                    parent.mkdirs();

                // createNewFile returns false if the target already exists, and that is reported
                // as an IOException.
                if (target.createNewFile()) {
                    // The new wrapper shares this instance's provider, so it can use content uris
                    // without calling provideContext.
                    return new FileWrapper(contextProvider, Uri.fromFile(target));
                } else {
                    throw new IOException("Cannot create file");
                }
            } else {
                throw new IOException("This file is not a directory");
            }
        }

        // Create the file through the DocumentFile of this directory
        DocumentFile createdFile = getDocumentFile().createFile("*.*", displayName);
        if (createdFile == null) throw new IOException("Cannot create file");
        String currentFileName = createdFile.getName();

        // Get the matcher for the pattern
        Matcher matcher = createFilePattern.matcher(currentFileName);

        // Check if there is a match, and if so
        // rename the file.
        // XX.ZZZ (#)
        // group 1 = "XX"
        // group 2 = "ZZZ"
        // group 3 = "#"
        // XX_#.ZZZ
        if (matcher.matches()) {
            String baseName = matcher.group(1);
            String extension = matcher.group(2);
            String number = matcher.group(3);
            createdFile.renameTo(baseName + "_" + number + "." + extension);
        }

        // Wrap the created document
        return new FileWrapper(contextProvider, createdFile.getUri());
    }


    /**
     * Creates a directory in this {@link FileWrapper} object with the given 
     * <code>String</code> as the display name.
     * @param displayName - The name of the directory to be created.
     * @return A {@link FileWrapper} object representation of the created directory.
     * @throws IOException When the underlying file is not a directory, or if the directory
     * cannot be created.
     * @throws DocumentFileException if the {@link DocumentFile} could not be obtained.
     */
    @WorkerThread
    public FileWrapper createDirectory(String displayName) throws IOException, DocumentFileException {

        if (isFileScheme()) {
            if (getFile().isDirectory()) {

                File target = new File(getFile(), displayName);
                // mkdirs returns false when the directory already exists, so an existing name
                // throws instead of returning a wrapper.
                if (target.mkdirs()) {
                    return new FileWrapper(contextProvider, Uri.fromFile(target));
                } else {
                    throw new IOException("Cannot create directory");
                }
            } else {
                throw new IOException("This file is not a directory");
            }
        }

        DocumentFile createdFile = getDocumentFile().createDirectory(displayName);
        if (createdFile == null) throw new IOException("Cannot create directory");
        // The child shares this instance's context provider.
        return new FileWrapper(contextProvider, createdFile.getUri());
    }

    /**
     * Every content-uri operation goes through here. An instance without a provider, such as one
     * created from a Parcel, throws NoContextException.
     */
    private Context context() {
        if (contextProvider == null) {
            throw new NoContextException();
        } else return contextProvider.getContext();
    }

    private ContextProvider getContextProvider() {
        return this.contextProvider;
    }

    /**
     * Opens an output stream on a file descriptor for this object's uri.
     * Be sure to close the stream once the file is written; closing it closes the descriptor.
     * @return A {@link FileOutputStream} object backed by the file descriptor.
     */
    public FileOutputStream openFileOutputStream() throws FileNotFoundException {
        // "rw" mode is requested, so the provider must grant both read and write access.
        ParcelFileDescriptor pfd = context().getContentResolver().openFileDescriptor(getUri(), "rw");
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }

    /**
     * Opens an input stream on a file descriptor for this object's uri.
     * Be sure to close the stream once it is used; closing it closes the descriptor.
     * @return A {@link FileInputStream} object backed by the file descriptor.
     */
    public FileInputStream openFileInputStream() throws FileNotFoundException{
        // Read-only mode, so a uri granted only for reading can still be opened.
        ParcelFileDescriptor pfd = context().getContentResolver().openFileDescriptor(getUri(), "r");
        return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return isFileScheme()
                ? new FileInputStream(getFile())
                :context().getContentResolver().openInputStream(getUri());
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        // A missing uri yields null, not an exception, so callers must check the result.
        if (getUri() == null){
            return null;
        }

        return isFileScheme()
                ? new FileOutputStream(getFile())
                : context().getContentResolver().openOutputStream(getUri(), "rwt");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the uri is written, because a context cannot be parcelled. Adding fields requires
        // matching reads in the Parcel constructor.
        dest.writeString(this.uriString);
    }

    public void provideContext(@NonNull ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static FileWrapper fromFile(Context context, File file) {
        return new FileWrapper(context, Uri.fromFile(file));
    }

    public static FileWrapper fromDocumentFile(Context context, DocumentFile documentFile) {
        return new FileWrapper(context, documentFile.getUri());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof FileWrapper) {
            // Equality depends only on the uri string; the context provider is ignored.
            return TextUtils.equals(getUriString(), ((FileWrapper) obj).getUriString());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return uriString != null ? uriString.hashCode() : 0;
    }

    private static class SDKLevelException extends Exception {
        SDKLevelException(int minimum) {
            super("The android version level must be at least " + minimum + " to use this function.");
        }
    }

    public static class DocumentFileException extends Exception {
        DocumentFileException(String message){
            super(message);
        }
    }

    public static class NoContextException extends RuntimeException {
        NoContextException() {
            super("This method cannot be executed, a context was not provided");
        }
    }

    public static final Creator<FileWrapper> CREATOR = new Creator<FileWrapper>() {
        @Override
        public FileWrapper createFromParcel(Parcel in) {
            // Unparcelled wrappers have no context until provideContext is called.
            return new FileWrapper(in);
        }

        @Override
        public FileWrapper[] newArray(int size) {
            return new FileWrapper[size];
        }
    };

    /**
     * For file uris the FileInfo is built directly from the File. Otherwise the content resolver
     * is queried for name, type, size and last-modified time.
     */
    public FileInfo getFileInfo() throws DocumentFileException, SDKLevelException {

        // Built directly from the File, without the resolver, so this branch needs no context and
        // no API level check.
        if (isFileScheme()) {
            File source = getFile();
            return new FileInfo(getUri(),
                    source.getName(), // DISPLAY_NAME
                    MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FilenameUtils.getExtension(source.getName())), // MIME_TYPE
                    source.length(), // SIZE
                    source.lastModified() // LAST_MODIFIED
            );
        }

        // The resolver query path is used only from API 21. Below that, SDKLevelException is
        // thrown, and the getters swallow it and use the DocumentFile instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            throw new SDKLevelException(Build.VERSION_CODES.LOLLIPOP);
        }

        String displayName = null,
                mimeType = null;

        // These defaults are never returned, because a failed read throws before FileInfo is
        // built.
        long size = -1,
                lastModified = -1;

        Cursor cursor = null;
        try {
            // Get the resolver from the context
            cursor = context().getContentResolver()
                    .query(getUri(),
                            new String[]{"_display_name", "mime_type", "_size", "last_modified"}, // A string array of columns to return.
                            null, // A filter to return only rows matching this statement.
                            null, // Selection arguments.
                            null // Ordering of rows.
                    );

            // Only the first row is read, since a single document uri yields at most one row.
            cursor.moveToNext();
            displayName = cursor.getString(0);
            mimeType = cursor.getString(1);
            size = cursor.getLong(2);
            lastModified = cursor.getLong(3);

            // The cursor is closed on the success path here and in the catch block on failure, so
            // it is released on both paths.
            IOUtils.closeQuietly(cursor);

            return new FileInfo(
                    this.getUri(),
                    displayName,
                    mimeType,
                    size,
                    lastModified
            );
        } catch (Exception e) {
            // If the cursor is not closed, close it.
            IOUtils.closeQuietly(cursor);

            Log.e(LOG_TAG, Log.getStackTraceString(e));

            // Any query failure is wrapped, including a missing provider context. The getters
            // catch every exception from getFileInfo and fall back to getDocumentFile.
            throw new DocumentFileException(e.getMessage());
        }
    }
}
