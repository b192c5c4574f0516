package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for androidx.documentfile.provider.SingleDocumentFile: the queries of the tree
 * implementation on one document; what needs a tree is unsupported, as in androidx.
 */
class SingleDocumentFile extends TreeDocumentFile {

    SingleDocumentFile(Context context, Uri uri) {
        super(context, uri);
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean renameTo(String displayName) {
        throw new UnsupportedOperationException();
    }
}
