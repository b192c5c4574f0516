package com.talnevex.android.hi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
                DocumentFile documentFile = FileUtils2.toDocumentFile(context, uri);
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
}
