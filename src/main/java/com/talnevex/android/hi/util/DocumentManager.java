/*
 * Keeps one shared storage root and writes the app's files under it: a document tree chosen by the
 * user, or a HiManager folder on external storage when no tree Uri is given. initialize or
 * initRoot must run before any method that uses the root or the stored context. Folder lookups go
 * to a FolderNavigator that shares that root and creates missing folders on demand. saveDataStream
 * is the main write path. It picks a folder and extension from a type byte, can trim the payload,
 * and can append an XZ1 barcode line and a location suffix. It reports the outcome as EventBus
 * events.
 */
package com.talnevex.android.hi.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.protocol.model.UriEntry;

import app.model.Label;
import app.model.Tag;

import de.greenrobot.event.EventBus;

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

public class DocumentManager {

    /**
     * Created on the first getInstance call and reused after that, so the root, context and
     * pendingLine set on it are seen by every caller.
     */
    private static DocumentManager instance;
    /**
     * Produces 14 digits, from year down to second, in the default locale. saveDataStream appends
     * them to each saved file name so repeated saves get distinct names.
     */
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    public static Uri statisticsUri;

    /**
     * Set by initRoot and used for the content resolver in openOutputStream, saveDataStream and
     * writeBytes. It is null until the root has been initialised.
     */
    private Context context;
    /**
     * Stays null until initRoot. findChild and writeBytes fall back to it when given a null
     * parent, and getOrCreatePdf always writes here.
     */
    private DocumentFile rootFolder;
    private FolderNavigator folders;
    /**
     * A barcode text that the next EVA_DTS save of type -38 or -54 appends as an XZ1 line. That
     * save sets it back to null, so it is written at most once.
     */
    public String pendingLine;

    private DocumentManager() {
        folders = new FolderNavigator();
    }

    /**
     * True below Android 10 (API 29, Q).
     */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static DocumentManager getInstance() {
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    /**
     * Rejects the empty string and any name containing \ * ? < > or |. A null name throws
     * NullPointerException at equals.
     */
    public static boolean isValidFileName(String s) {
        return !s.equals("") && !s.contains("\\") && !s.contains("*") && !s.contains("?") && !s.contains("<") && !s.contains(">") && !s.contains("|");
    }

    /**
     * The target path is joined to filename with no separator, so target must end with one:
     * "/a/b/" plus "x.bin" gives "/a/b/x.bin". The method returns false, and copies nothing, when
     * the target exists and overwrite is false.
     */
    public boolean copyFile(String src, String target, String filename, boolean overwrite) throws IOException {

        File sourceFile = new File(src);
        File targetFolder = new File(target);
        // Creates the whole target directory chain so the FileOutputStream below can open the
        // file.
        targetFolder.mkdirs();

        File targetFile = new File(target + filename);
        // Deleting first lets the exists check below pass, so an overwrite copy writes the file
        // from scratch.
        if (overwrite) {
            // Delete the file if exists!
            targetFile.delete();
        }

        if (!targetFile.exists()) {
            try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(targetFile)) {
                // Copies in 1 KB chunks until read reports no more bytes. Both streams are closed
                // by try-with-resources, even when the copy fails.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every file is created with the generic binary MIME type. A null directory yields null
     * instead of a file.
     */
    public DocumentFile createFile(DocumentFile directory, final String fileName) {
        if (directory != null) {
            return directory.createFile("application/octet-stream", fileName);
        }

        return null;
    }

    /**
     * Creates Locations/<location> under the root if it is missing, and discards the folder.
     */
    public void ensureLocationFolder(String location) {
        folders.getLocationFolder(location);
    }

    /**
     * Creates the location and machine folders, plus the EVA_DTS_Hi!, CONFIGURATION and MAXIBOX
     * subfolders under the machine folder.
     */
    public void ensureSubfolders(String location, String machine) {
        folders.createSubfolders(location, machine);
    }

    public boolean fileExists(DocumentFile parent, String fileName) {
        return findChild(parent, fileName) != null;
    }

    public DocumentFile getBreasyExeFolder() {
        return folders.getBreasyConfigFolder("Exe");
    }

    public DocumentFile getPricesExeFolder() {
        return folders.getPricesFolder("Exe");
    }

    /**
     * A null parent means the root folder, so this needs initRoot first. The name must match
     * through DocumentFile.findFile.
     */
    public DocumentFile findChild(DocumentFile file, String fileName) {
        if (file == null) {
            file = rootFolder;
        }

        return file.findFile(fileName);
    }

    /**
     * Resolves Locations/<location>/<machine>/FIRMWARE, creating each missing level.
     */
    public DocumentFile getFirmwareFolder(String location, String machine) {
        return folders.getFolder(location, machine, "FIRMWARE");
    }

    /**
     * Reuses an existing file of that name at the root, so repeated calls point at the same
     * document instead of adding copies.
     */
    public DocumentFile getOrCreatePdf(String name) {
        DocumentFile file = rootFolder.findFile(name);
        if (file == null) {
            file = rootFolder.createFile("application/pdf", name);
        }
        return file;
    }

    public DocumentFile getBreasyLightFolder() {
        return folders.getBreasyConfigFolder("Light");
    }

    public DocumentFile getPricesLightFolder() {
        return folders.getPricesFolder("Light");
    }

    public DocumentFile getMaxiboxFolder(String location, String machine) {
        return folders.getFolder(location, machine, "MAXIBOX");
    }

    public DocumentFile getBreasyMdbFolder() {
        return folders.getBreasyConfigFolder("Mdb");
    }

    public DocumentFile getPricesMdbFolder() {
        return folders.getPricesFolder("Mdb");
    }

    public DocumentFile getEvaDtsFolder(String location, String machine) {
        return folders.getFolder(location, machine, "EVA_DTS_Hi!");
    }

    /**
     * Each call creates a new file in directory and opens it through the stored context. On
     * IOException the stack trace is printed and null is returned. The caller must close the
     * stream.
     */
    public OutputStream openOutputStream(DocumentFile directory, final String fileName) {
        OutputStream output = null;
        try {
            DocumentFile file = createFile(directory, fileName);
            ContentResolver resolver = context.getContentResolver();
            output = resolver.openOutputStream(file.getUri());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output;
    }

    public DocumentFile getConfigurationFolder(String location, String machine) {
        return folders.getFolder(location, machine, "CONFIGURATION");
    }

    /**
     * A file-scheme Uri is renamed through DocumentFile.renameTo, and the file's Uri is returned.
     * Any other Uri goes through DocumentsContract.renameDocument, which returns the new Uri, and
     * any exception there gives null.
     */
    @SuppressLint("NewApi")
    public Uri renameFile(Context context, DocumentFile file, String newName) {
        Uri uri = file.getUri();
        if (uri.getScheme().equals("file")) {
            file.renameTo(newName);
            return file.getUri();
        } else
            try {
                return DocumentsContract.renameDocument(context.getContentResolver(), uri, newName);
            } catch (Exception e) {
                return null;
            }
    }

    /**
     * The type byte chooses the folder and extension. The data is optionally trimmed to the part
     * between the first '>' and the last '<', written to a new file, and then followed by extra
     * lines according to the AppPreferences flags. Listeners get a Tag, a Label and a UriEntry on
     * success, and only an error Tag on failure.
     */
    public void saveDataStream(Context context, String location, String machine, String fileNameWithoutExtension, ByteArrayOutputStream data, byte type) {

        // Check location and machine are not null!
        if (location != null && machine != null) {
            DocumentFile destinationFolder;
            // '*' becomes '_', the character isValidFileName rejects. For example, "M*1" turns
            // into "M_1_" followed by the 14-digit timestamp and then the extension.
            String fileName = fileNameWithoutExtension.replace("*", "_") + "_" + timestampFormat.format(new Date());

            // -54 gives EVA_DTS_Hi! with .caa, -53 gives MAXIBOX with .cam, -38 gives EVA_DTS_Hi!
            // with .daa, and -70 gives EVA_DTS_Hi! with .bra. -50 returns without saving or
            // posting anything. Any other type leaves the folder null, so createFile returns null
            // and the write fails in the catch block below.
            if (type == -54) {
                destinationFolder = getEvaDtsFolder(location, machine);
                fileName += ".caa";
            } else if (type == -53) {
                destinationFolder = getMaxiboxFolder(location, machine);
                fileName += ".cam";
            } else if (type == -38) {
                destinationFolder = getEvaDtsFolder(location, machine);
                fileName += ".daa";
            } else if (type == -70) {
                destinationFolder = getEvaDtsFolder(location, machine);
                fileName += ".bra";
            } else if (type == -50) {
                return;
            } else {
                destinationFolder = null;
            }

            // Null or empty data posts the error Tag and creates no file.
            if (data == null || data.size() == 0) {
                Logger.info("Error, no data found in buffer in saveFile()");
                EventBus.getDefault().post(new Tag("ERROR, not save file"));
            } else {
                try {

                    AppPreferences appPreferences = new AppPreferences(context);
                    byte[] newData = data.toByteArray();

                    // Only -38 and -54 can get the XZ1 line. -70 joins them for header trimming
                    // and the location suffix.
                    boolean hasXZLine = type == -38 || type == -54;

                    boolean hasGPSLocation = type == -38 || type == -54 || type == -70;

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

                        // The end index is exclusive, so the byte at footer is not kept.
                        newData = Arrays.copyOfRange(newData, header, footer);
                    }

                    DocumentFile file = createFile(destinationFolder, fileName);
                    // Uses the context stored by initRoot, not the context parameter, which is
                    // used only for preferences and strings.
                    ContentResolver resolver = this.context.getContentResolver();
                    OutputStream output = resolver.openOutputStream(file.getUri());
                    output.write(newData, 0, newData.length);
                    output.flush();

                    boolean addNewLine = false;
                    // The line is written as CRLF, then "XZ1*", then the pending text. pendingLine
                    // is cleared so a later save does not repeat it.
                    if (hasXZLine && appPreferences.isIncludeBarcode() && pendingLine != null) {
                        String textData = String.format("\r\nXZ1*%s", pendingLine);
                        output.write(textData.getBytes(), 0, textData.length());
                        output.flush();
                        addNewLine = true;
                        pendingLine = null;
                    }

                    if (hasGPSLocation && appPreferences.isIncludeGps()) {
                        // The suffix is written only when it is non-empty. An empty suffix adds
                        // nothing and does not cause the closing CRLF.
                        String locationSuffix = MainApp.getInstance().getLocationSuffix();
                        if (locationSuffix.length() > 0) {
                            output.write(locationSuffix.getBytes(), 0, locationSuffix.length());
                            output.flush();
                            addNewLine = true;
                        }
                    }

                    // A single CRLF ends the file once either extra was written. Without any
                    // extras, the file ends exactly where the data ends.
                    if (addNewLine) {
                        Logger.debug("Adding new finish line...");
                        output.write("\r\n".getBytes(), 0, 2);
                        output.flush();
                    }

                    output.close();

                    // The UriEntry carries the type and the new file's Uri so listeners can find
                    // the saved document.
                    EventBus.getDefault().post(new Tag(String.format(context.getString(R.string.file_saved), fileName)));
                    EventBus.getDefault().post(new Label(context.getString(R.string.ok)));

                    Logger.info("Save file: " + file);
                    EventBus.getDefault().post(new UriEntry(type, file.getUri()));

                } catch (Exception e) {
                    EventBus.getDefault().post(new Tag("ERROR, not save file"));
                    Logger.info("Error during save file");
                    e.printStackTrace();
                }
            }
        } else {
            // A null location or machine only logs. Nothing is posted to the EventBus.
            Logger.info("Error, wrong machine folder");
        }
    }

    /**
     * Never replaces a root that is already set. Use initRoot with force to switch roots.
     */
    public void initialize(Context context, Uri treeUri) {
        initRoot(context, treeUri, false);
    }

    public void initRoot(Context context, Uri treeUri, boolean force) {

        // force rebuilds the root even when one exists, for example after the user picks a new
        // tree.
        if (rootFolder == null || force) {
            if (treeUri != null) {
                rootFolder = DocumentFile.fromTreeUri(context, treeUri);
            } else {
                // Fall back to the HiManager folder on external storage
                String folderPath = FolderNavigator.getHiManagerPath();
                File rootDocDirectory = new File(folderPath);
                rootDocDirectory.mkdirs();
                rootFolder = DocumentFile.fromFile(rootDocDirectory);
            }
            this.context = context;
            // The navigator must share the new root before any folder lookup. The Locations call
            // then creates that folder right away.
            folders.setRootFolder(rootFolder);
            folders.getLocationsFolder();
        }
    }

    /**
     * A null parent means the root folder. Returns the new file only when the stream opened and
     * the write succeeded, otherwise null. The stream is closed by try-with-resources.
     */
    public DocumentFile writeBytes(DocumentFile parent, String fileName, byte[] bytes) {

        if (parent == null) {
            parent = this.rootFolder;
        }

        DocumentFile file = createFile(parent, fileName);

        try (OutputStream outStream = context.getContentResolver().openOutputStream(file.getUri())) {
            if (outStream != null) {
                outStream.write(bytes, 0, bytes.length);
                outStream.flush();

                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
