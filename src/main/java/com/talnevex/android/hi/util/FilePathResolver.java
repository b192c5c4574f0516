/*
 * Resolves a Uri to a file path in three tries, in order: the file scheme, the primary volume of
 * the external-storage documents provider, then a query of the content provider; the first that
 * yields a path wins.
 */
package com.talnevex.android.hi.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns a Uri handed over by another app into a path on the file system.
 */
public class FilePathResolver {

    /**
     * A file Uri gives its path; a document of the external-storage documents provider, whose id
     * "primary:<path>" names a path below the external storage directory, gives that path; another
     * content Uri gives the path its provider reports in the MediaStore "_data" column. Returns
     * null when there is no such path.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // The SDK check guards DocumentsContract.isDocumentUri, which exists only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Limit 2 keeps any further colons inside the path part. A volume other than primary
            // falls through to the content query below.
            String[] volumeAndPath = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(volumeAndPath[0])) {
                return new File(Environment.getExternalStorageDirectory(), volumeAndPath[1]).getPath();
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // try-with-resources closes the cursor on every way out; any exception from the
            // provider is logged and the method returns null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex gives -1 when the provider has no _data column, which leaves
                    // the result null.
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Logger.error("No file path for " + uri);
            }
        }
        return null;
    }
}
