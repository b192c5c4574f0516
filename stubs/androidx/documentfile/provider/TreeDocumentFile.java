/*
 * Each method makes one DocumentsContract call or a one-row query and turns any exception into
 * null, false, 0 or an empty array, as androidx does.
 */
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.documentfile.provider.TreeDocumentFile: hands on to
 * android.provider.DocumentsContract and queries on the ContentResolver. Queries use the Bundle
 * form, the one a DocumentsProvider answers (under Robolectric the SQL-argument form reaches the
 * provider as is, and DocumentsProvider refuses it).
 */
class TreeDocumentFile extends DocumentFile {

    private final Context context;
    private Uri uri;

    TreeDocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        return createFile(Document.MIME_TYPE_DIR, displayName);
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri result = DocumentsContract.createDocument(context.getContentResolver(), uri,
                    mimeType, displayName);
            // No parent is passed on, unlike androidx, where the new file keeps this one as its
            // parent; listFiles does the same.
            return result != null ? new TreeDocumentFile(context, result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists() {
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {Document.COLUMN_DOCUMENT_ID}, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return queryForString(Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(queryForString(Document.COLUMN_MIME_TYPE));
    }

    @Override
    public long length() {
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {Document.COLUMN_SIZE}, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public DocumentFile[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
        List<DocumentFile> results = new ArrayList<>();
        try (Cursor c = resolver.query(childrenUri, new String[] {Document.COLUMN_DOCUMENT_ID},
                null, null)) {
            while (c != null && c.moveToNext()) {
                results.add(new TreeDocumentFile(context,
                        DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
            }
        } catch (Exception e) {
            // as androidx: what could be read is returned
        }
        return results.toArray(new DocumentFile[0]);
    }

    @Override
    public boolean renameTo(String displayName) {
        try {
            Uri result = DocumentsContract.renameDocument(context.getContentResolver(), uri,
                    displayName);
            if (result != null) {
                uri = result;
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private String queryForString(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null,
                null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
