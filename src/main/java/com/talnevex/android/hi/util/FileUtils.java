package com.talnevex.android.hi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * File and document helpers: reading bytes and text, document files, Uris, hex and size.
 */
public class FileUtils {

    /**
     * The array is sized before reading and readFully must fill it exactly. On any exception the
     * error is printed and whatever bytes holds is returned: null if the failure came before
     * allocation.
     */
    public static byte[] readUriBytes(Context context, Uri uri) {
        byte[] bytes = null;
        try {
            if (uri != null) {
                DocumentFile documentFile = toDocumentFile(context, uri);
                bytes = new byte[(int) documentFile.length()];
                try (DataInputStream in = new DataInputStream(context.getContentResolver().openInputStream(uri))) {
                    in.readFully(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns null for a null path or a missing file. The int cast limits reads to files under 2
     * GB.
     */
    public static byte[] readFileBytes(String path) {
        byte[] bytes = null;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    bytes = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(bytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    private static String readUriText(Context context, DocumentFile file) {
        InputStream is;
        StringBuilder result = new StringBuilder();
        try {
            ContentResolver resolver = context.getContentResolver();
            is = resolver.openInputStream(file.getUri());
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            // Every line is rejoined with CRLF whatever the original endings, so the result always
            // ends in CRLF when non-empty.
            for (String line; (line = r.readLine()) != null; ) {
                result.append(line).append("\r\n");
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result.toString();
    }

    public static String readText(Context context, DocumentFile file) {
        String text = readUriText(context, file);
        // When line reading fails or yields nothing, falls back to decoding the raw bytes with the
        // platform default charset; when those cannot be read either, the text stays as it is.
        if (text == null || text.length() == 0) {
            byte[] bytes = readUriBytes(context, file.getUri());
            if (bytes != null) text = new String(bytes);
        }
        return text;
    }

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
