/*
 * Stand-in for the device's content resolver transport (see README, "Stand-ins"): the device hands
 * a DocumentsProvider its queries in the Bundle form, while Robolectric's resolver uses the older
 * form, which DocumentsProvider refuses. Registered for the provider's authority, this passes each
 * call on in the form the device uses.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.FileNotFoundException;

public class ResolverTransport extends ContentProvider {
    private final DocumentsProvider provider;

    public ResolverTransport(DocumentsProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
        return provider.getType(uri);
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        return provider.call(authority, method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return provider.openFile(uri, mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
