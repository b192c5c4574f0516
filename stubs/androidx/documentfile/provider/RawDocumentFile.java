/*
 * Maps each DocumentFile call onto a plain java.io.File.
 */
package androidx.documentfile.provider;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/** Stand-in for androidx.documentfile.provider.RawDocumentFile: hands on to java.io.File. */
class RawDocumentFile extends DocumentFile {

    private File file;

    RawDocumentFile(File file) {
        this.file = file;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        File target = new File(file, displayName);
        if (target.isDirectory() || target.mkdir()) {
            // No parent is passed on, unlike androidx, where each file made here or by listFiles
            // keeps this one as its parent.
            return new RawDocumentFile(target);
        }
        return null;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        // As androidx does: the extension of a known MIME type is added to the name
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            displayName += "." + extension;
        }
        File target = new File(file, displayName);
        try {
            target.createNewFile();
            return new RawDocumentFile(target);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean delete() {
        deleteContents(file);
        return file.delete();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public DocumentFile[] listFiles() {
        File[] files = file.listFiles();
        if (files == null) {
            return new DocumentFile[0];
        }
        DocumentFile[] results = new DocumentFile[files.length];
        for (int i = 0; i < files.length; i++) {
            results[i] = new RawDocumentFile(files[i]);
        }
        return results;
    }

    @Override
    public boolean renameTo(String displayName) {
        File target = new File(file.getParentFile(), displayName);
        if (file.renameTo(target)) {
            file = target;
            return true;
        }
        return false;
    }

    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    success &= deleteContents(child);
                }
                success &= child.delete();
            }
        }
        return success;
    }
}
