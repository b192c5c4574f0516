package com.talnevex.android.hi.util;

import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

/**
 * Folder layout under the root: Locations/<location>/<machine>/<subfolder>, plus
 * BreasyConfig/<subfolder> and Prices/<subfolder>. Every getter creates any missing folder on its
 * path, so even lookups write to storage.
 */
public class FolderNavigator {

    /**
     * Must be set through setRootFolder before any getter is called.
     */
    private DocumentFile rootFolder;

    // Returns the child directory with the given name (case-insensitive), creating it when missing
    private DocumentFile createLocationFolder(DocumentFile parent, String name) {
        for (DocumentFile child : parent.listFiles()) {
            if (child.isDirectory() && child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        // Runs only when no existing entry matched, so calling this again never adds a duplicate
        // folder.
        return parent.createDirectory(name);
    }

    /**
     * Gives "<external storage dir>/HiManager", used as the root when no tree Uri is supplied.
     */
    protected static String getHiManagerPath() {
        return String.format("%s/%s", Environment.getExternalStorageDirectory(), "HiManager");
    }

    public DocumentFile getLocationFolder(String location) {
        return createLocationFolder(getLocationsFolder(), location);
    }

    public DocumentFile getLocationsFolder() {
        return createLocationFolder(rootFolder, "Locations");
    }

    public void createSubfolders(String location, String machine) {
        DocumentFile parent = getLocationFolder(location);
        parent = createLocationFolder(parent, machine);

        // These three folder names must match the ones getEvaDtsFolder, getConfigurationFolder and
        // getMaxiboxFolder ask for.
        createLocationFolder(parent, "EVA_DTS_Hi!");
        createLocationFolder(parent, "CONFIGURATION");
        createLocationFolder(parent, "MAXIBOX");
    }

    public DocumentFile getBreasyConfigFolder(String subfolder) {
        DocumentFile folder = createLocationFolder(rootFolder, "BreasyConfig");
        return createLocationFolder(folder, subfolder);
    }

    /**
     * Any subfolder name is accepted here (for example "FIRMWARE"), not only the three made by
     * createSubfolders.
     */
    public DocumentFile getFolder(String location, String machine, String subfolder) {
        DocumentFile folder = getLocationFolder(location);
        folder = createLocationFolder(folder, machine);
        return createLocationFolder(folder, subfolder);
    }

    public DocumentFile getPricesFolder(String subfolder) {
        DocumentFile folder = createLocationFolder(rootFolder, "Prices");
        return createLocationFolder(folder, subfolder);
    }

    public void setRootFolder(DocumentFile rootFolder) {
        this.rootFolder = rootFolder;
    }
}
