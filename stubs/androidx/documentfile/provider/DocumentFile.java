package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Stand-in for androidx.documentfile.provider.DocumentFile: a java.io.File implementation
 * (RawDocumentFile), and a tree Uri and a single document Uri implementation over
 * android.provider.DocumentsContract (TreeDocumentFile, SingleDocumentFile).
 */
public abstract class DocumentFile {

    /**
     * No parent is kept or given: androidx passes each child its parent, for getParentFile.
     */
    public static DocumentFile fromFile(File file) {
        return new RawDocumentFile(file);
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new SingleDocumentFile(context, singleUri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new TreeDocumentFile(context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public abstract DocumentFile createDirectory(String displayName);

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract boolean delete();

    public abstract boolean exists();

    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    public abstract String getName();

    public abstract Uri getUri();

    public abstract boolean isDirectory();

    public abstract long length();

    public abstract DocumentFile[] listFiles();

    public abstract boolean renameTo(String displayName);
}
