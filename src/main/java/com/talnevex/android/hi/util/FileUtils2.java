package com.talnevex.android.hi.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Document, Uri, hex and size helpers.
 */
public class FileUtils2 {

    /**
     * A file Uri gives a file document; a content Uri a tree document when it is one, else a
     * single document.
     */
    public static DocumentFile toDocumentFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        if (DocumentsContract.isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(context, uri);
        }
        return DocumentFile.fromSingleUri(context, uri);
    }

    /**
     * A Uri that another app can be given: content Uris already are; a file Uri (legacy storage)
     * becomes a content Uri of the app's FileProvider.
     */
    public static Uri getContentUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(uri.getPath()));
        }
        return uri;
    }

    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Copies the help document from the assets into the storage root and views it.
     */
    public static Intent createOpenHelpIntent(Context context) throws Exception {
        DocumentFile pdf = DocumentManager.getInstance().getOrCreatePdf("Help.pdf");
        try (InputStream in = context.getAssets().open("help.pdf");
             OutputStream out = context.getContentResolver().openOutputStream(pdf.getUri(), "wt")) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(context, pdf.getUri()), "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
