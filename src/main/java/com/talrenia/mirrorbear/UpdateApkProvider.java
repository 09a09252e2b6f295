/*
 * Read-only content provider that serves the update APK file given by AppUpdater.apkFile. Each
 * read entry point first checks the URI with AppUpdatePolicy.providerRequest. openFile and query
 * hold AppUpdater.FILE_LOCK while they touch the file. openFile also needs
 * AppUpdater.verifiedRecord to return without throwing. Insert, update and delete always throw
 * UnsupportedOperationException.
 */
package com.talrenia.mirrorbear;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    /**
     * Needs no setup; returning true tells Android the provider loaded.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Passes the encoded URI parts and the mode; any rejection becomes FileNotFoundException.
     */
    private void check(Uri uri, String mode) throws FileNotFoundException {
        if (!AppUpdatePolicy.providerRequest(uri.getScheme(), uri.getAuthority(),
                uri.getEncodedPath(), uri.getEncodedQuery(), uri.getEncodedFragment(), mode)) {
            throw new FileNotFoundException("Unsupported update URI");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri, mode);
        // The check and the open run under the same lock as other code synchronizing on FILE_LOCK.
        synchronized (AppUpdater.FILE_LOCK) {
            try {
                // Its return value is ignored; only whether it throws matters, and any exception
                // becomes a generic FileNotFoundException.
                AppUpdater.verifiedRecord(getContext());
                return ParcelFileDescriptor.open(
                        AppUpdater.apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception exception) {
                throw new FileNotFoundException("Verified update unavailable");
            }
        }
    }

    @Override public String getType(Uri uri) {
        try {
            // Checked as a read; an unsupported URI gives null instead of an exception.
            check(uri, "r");
            return "application/vnd.android.package-archive";
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String order) {
        try {
            check(uri, "r");
            // Without a projection, the cursor reports display name and size.
            if (projection == null) {
                projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            synchronized (AppUpdater.FILE_LOCK) {
                File file = AppUpdater.apkFile(getContext());
                // Columns other than display name and size stay null. Unlike openFile, query does
                // not call verifiedRecord.
                for (int index = 0; index < projection.length; index++) {
                    if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
                        values[index] = "MirrorBear-update.apk";
                    } else if (OpenableColumns.SIZE.equals(projection[index])) {
                        // File.length returns 0 if the file is absent.
                        values[index] = file.length();
                    }
                }
                cursor.addRow(values);
                return cursor;
            }
        } catch (Exception exception) {
            // Any failure, including a rejected URI, is rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported update URI");
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
}
