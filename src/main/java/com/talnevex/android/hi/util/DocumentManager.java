package com.talnevex.android.hi.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.protocol.model.UriEntry;

import app.model.Label;
import app.model.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Lazy single instance that writes files under the root chosen in initRoot.
 */
public class DocumentManager {

    private static DocumentManager instance;
    /**
     * Default locale, 14 digits, second resolution. Two saves of the same name within one second
     * get the same file name.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static Uri treeUri;

    private Context context;
    private b.h.a.a rootFolder;
    private FolderNavigator folders;
    /**
     * Set by callers and attached as an XZ1 line to the next qualifying save, then cleared.
     */
    public String pendingLine;

    private DocumentManager() {
        folders = new FolderNavigator();
    }

    public static boolean isLegacyStorage() {
        // API 29 is Android 10, where scoped storage applies.
        return Build.VERSION.SDK_INT < 29;
    }

    public static DocumentManager getInstance() {
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    /**
     * Rejects the empty string and the listed wildcard and redirect characters. Other characters
     * pass.
     */
    public static boolean isValidFileName(String s) {
        return !s.equals("") && !s.contains("\\") && !s.contains("*") && !s.contains("?") && !s.contains("<") && !s.contains(">") && !s.contains("|");
    }

    /**
     * target and filename are joined by plain concatenation, so target must end with a path
     * separator, e.g. "/dir/" + "a.bin". Returns false without copying when the file exists and
     * overwrite is false.
     */
    public boolean copyFile(String src, String target, String filename, boolean overwrite) throws IOException {

        File sourceFile = new File(src);
        File targetFolder = new File(target);
        targetFolder.mkdirs();

        File targetFile = new File(target + filename);
        if (overwrite) {
            // Delete the file if exists!
            targetFile.delete();
        }

        if (!targetFile.exists()) {
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(targetFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } else {
            return false;
        }
    }

    public b.h.a.a createFile(b.h.a.a directory, final String fileName) {
        if (directory != null) {
            return directory.b("application/octet-stream", fileName);
        }

        return null;
    }

    public void ensureLocationFolder(String location) {
        folders.getLocationFolder(location);
    }

    public void ensureSubfolders(String location, String machine) {
        folders.createSubfolders(location, machine);
    }

    public boolean fileExists(b.h.a.a parent, String fileName) {
        return findChild(parent, fileName) != null;
    }

    public b.h.a.a getBreasyExeFolder() {
        return folders.getBreasyConfigFolder("Exe");
    }

    public b.h.a.a getPricesExeFolder() {
        return folders.getPricesFolder("Exe");
    }

    /**
     * A null parent means search the root folder.
     */
    public b.h.a.a findChild(b.h.a.a file, String fileName) {
        if (file == null) {
            file = rootFolder;
        }

        return file.e(fileName);
    }

    public b.h.a.a getFirmwareFolder(String location, String machine) {
        return folders.getFolder(location, machine, "FIRMWARE");
    }

    /**
     * Reuses an existing file of that name in the root, so the caller may get old content to
     * overwrite.
     */
    public b.h.a.a getOrCreatePdf(String name) {
        b.h.a.a file = rootFolder.e(name);
        if (file == null) {
            file = rootFolder.b("application/pdf", name);
        }
        return file;
    }

    public b.h.a.a getBreasyLightFolder() {
        return folders.getBreasyConfigFolder("Light");
    }

    public b.h.a.a getPricesLightFolder() {
        return folders.getPricesFolder("Light");
    }

    public b.h.a.a getMaxiboxFolder(String location, String machine) {
        return folders.getFolder(location, machine, "MAXIBOX");
    }

    public b.h.a.a getBreasyMdbFolder() {
        return folders.getBreasyConfigFolder("Mdb");
    }

    public b.h.a.a getPricesMdbFolder() {
        return folders.getPricesFolder("Mdb");
    }

    public b.h.a.a getEvaDtsFolder(String location, String machine) {
        return folders.getFolder(location, machine, "EVA_DTS_Hi!");
    }

    /**
     * Returns null when the stream cannot be opened. Needs initRoot first, since context is set
     * only there.
     */
    public OutputStream openOutputStream2(b.h.a.a directory, final String fileName) {
        OutputStream output = null;
        try {
            b.h.a.a file = createFile(directory, fileName);
            ContentResolver resolver = context.getContentResolver();
            output = resolver.openOutputStream(file.j());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    public b.h.a.a getConfigurationFolder(String location, String machine) {
        return folders.getFolder(location, machine, "CONFIGURATION");
    }

    @SuppressLint("NewApi")
    public Uri renameFile(Context context, b.h.a.a file, String newName) {
        Uri uri = file.j();
        // Plain files are renamed in place. Content Uris go through DocumentsContract, which may
        // return a new Uri. Any failure there yields null.
        if (uri.getScheme().equals("file")) {
            file.n(newName);
            return file.j();
        } else
            try {
                return DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
            } catch (Exception e) {
                return null;
            }
    }

    public void saveFile2(Context context, String location, String machine, String fileNameWithoutExtension, ByteArrayOutputStream data, byte type) {

        // Check location and machine are not null!
        if (location != null && machine != null) {
            b.h.a.a destinationFolder;
            // '*' is replaced because isValidFileName rejects it, e.g. "A*B" becomes "A_B_" +
            // timestamp + ".caa".
            String fileName = fileNameWithoutExtension.replace("*", "_") + "_" + timestampFormat.format(new Date());

            if (type == -54) {
                destinationFolder = getEvaDtsFolder(location, machine);
                fileName += ".caa";
            } else if (type == -53) {
                destinationFolder = getMaxiboxFolder(location, machine);
                fileName += ".cam";
            } else if (type == -50) {
                return;
            } else {
                // Other types get no folder, so createFile returns null and the write ends up in
                // the catch block below.
                destinationFolder = null;
            }

            if (data == null || data.size() == 0) {
                Logger.info("Error, no data found in buffer in saveFile()");
                d.a.a.c_2.c().i(new Tag("ERROR, not save file"));
            } else {
                try {

                    AppPreferences appPreferences = new AppPreferences(context);
                    byte[] newData = data.toByteArray();

                    // Only these types get the XZ barcode line. -70 gets only the GPS suffix.
                    boolean hasXZLine = type == -38 || type == -54;

                    boolean hasGPSLocation = type == -38 || type == -54 || type == -70;

                    // Keeps the bytes after the first '>' and before the two bytes preceding the
                    // last '<'. For "ab>XYZ\r\n<", header is 3 and footer is 6, leaving "XYZ".
                    // With no '>' nothing is cut at the start. With no later '<' nothing is cut at
                    // the end.
                    if (hasGPSLocation && appPreferences.isRemoveHeader()) {

                        int header = 0;
                        int footer = newData.length;

                        // Cut the first lines until 0x3e (>)
                        for (int i = 0; i < newData.length; i++) {
                            if (newData[i] == (byte) 0x3e) {
                                header = i + 1;
                                break;
                            }
                        }

                        // Cut ending before the last 0x3c (<)
                        for (int i = newData.length - 1; i > header; i--) {
                            if (newData[i] == (byte) 0x3c) {
                                footer = i - 2;
                                break;
                            }
                        }

                        newData = Arrays.copyOfRange(newData, header, footer);
                    }

                    b.h.a.a file = createFile(destinationFolder, fileName);
                    ContentResolver resolver = this.context.getContentResolver();
                    OutputStream output = resolver.openOutputStream(file.j());
                    output.write(newData, 0, newData.length);
                    output.flush();

                    boolean addNewLine = false;
                    if (hasXZLine && appPreferences.isIncludeBarcode() && pendingLine != null) {
                        String textData = String.format("\r\nXZ1*%s", pendingLine);
                        output.write(textData.getBytes(), 0, textData.length());
                        output.flush();
                        addNewLine = true;
                        // Cleared so the same barcode is not appended to the next file.
                        pendingLine = null;
                    }

                    if (hasGPSLocation && appPreferences.isIncludeGps()) {
                        String locationSuffix = MainApp.getInstance().getLocationSuffix();
                        if (locationSuffix.length() > 0) {
                            output.write(locationSuffix.getBytes(), 0, locationSuffix.length());
                            output.flush();
                            addNewLine = true;
                        }
                    }

                    // The closing CRLF is written only when a barcode or GPS suffix was appended.
                    if (addNewLine) {
                        Logger.debug("Adding new finish line...");
                        output.write("\r\n".getBytes(), 0, 2);
                        output.flush();
                    }

                    output.close();

                    d.a.a.c_2.c().i(new Tag(String.format(context.getString(R.string.file_saved), fileName)));
                    d.a.a.c_2.c().i(new Label(context.getString(R.string.ok)));

                    Logger.info("Save file: " + file);
                    // Posted after the success messages, with the saved file's Uri and its type.
                    d.a.a.c_2.c().i(new UriEntry(type, file.j()));

                } catch (Exception e) {
                    d.a.a.c_2.c().i(new Tag("ERROR, not save file"));
                    Logger.info("Error during save file");
                    e.printStackTrace();
                }
            }
        } else {
            Logger.info("Error, wrong machine folder");
        }
    }

    public void initialize(Context context, Uri treeUri) {
        initRoot(context, treeUri, false);
    }

    /**
     * Runs only once unless force is true. Later calls with a new Uri are ignored without force.
     */
    public void initRoot(Context context, Uri treeUri, boolean force) {

        if (rootFolder == null || force) {
            if (treeUri != null) {
                rootFolder = b.h.a.a.h(context, treeUri);
            } else {
                // Fall back to the HiManager folder on external storage
                String folderPath = FolderNavigator.getHiManagerPath();
                File rootDocDirectory = new File(folderPath);
                // The fallback directory is created up front so the root exists before folders are
                // navigated.
                rootDocDirectory.mkdirs();
                rootFolder = b.h.a.a.f(rootDocDirectory);
            }
            // The only place context is set. Methods that open streams need this call first.
            this.context = context;
            folders.setRootFolder(rootFolder);
            // Creates the Locations folder immediately.
            folders.getLocationsFolder();
        }
    }

    /**
     * A null parent means the root folder. Returns null when the stream cannot be opened or
     * writing fails.
     */
    public b.h.a.a writeBytes(b.h.a.a parent, String fileName, byte[] bytes) {

        if (parent == null) {
            parent = this.rootFolder;
        }

        b.h.a.a file = createFile(parent, fileName);
        OutputStream outStream;

        try {
            outStream = context.getContentResolver().openOutputStream(file.j());
            if (outStream != null) {
                outStream.write(bytes, 0, bytes.length);
                outStream.flush();
                outStream.close();

                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
