/*
 * Resolves the folder layout under a shared root: Locations/<location>/<machine>/<subfolder>, plus
 * BreasyConfig/<subfolder> and Prices/<subfolder>. Every getter creates any level that is missing,
 * so it returns the same folder on every call. setRootFolder must be called first, because each
 * path starts at rootFolder.
 */
package com.talnevex.android.hi.util;

import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

public class FolderNavigator {

    /**
     * Set by setRootFolder. Each lookup reads this field, so changing it moves every later lookup
     * to the new root.
     */
    private DocumentFile rootFolder;

    // Returns the child directory with the given name (case-insensitive), creating it when missing
    private DocumentFile findOrCreateFolder(DocumentFile parent, String name) {
        // A linear scan where the first directory whose name matches ignoring case wins. For
        // example, an existing "locations" folder is reused for "Locations", and files with the
        // name are skipped.
        for (DocumentFile child : parent.listFiles()) {
            if (child.isDirectory() && child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return parent.createDirectory(name);
    }

    /**
     * The folder DocumentManager falls back to when it is given no tree Uri.
     */
    protected static String getHiManagerPath() {
        return String.format("%s/%s", Environment.getExternalStorageDirectory(), "HiManager");
    }

    public DocumentFile getLocationFolder(String location) {
        return findOrCreateFolder(getLocationsFolder(), location);
    }

    public DocumentFile getLocationsFolder() {
        return findOrCreateFolder(rootFolder, "Locations");
    }

    /**
     * Prepares the machine folder with three of its subfolders. FIRMWARE is created later by
     * getFolder when it is first requested.
     */
    public void createSubfolders(String location, String machine) {
        DocumentFile parent = getLocationFolder(location);
        parent = findOrCreateFolder(parent, machine);

        findOrCreateFolder(parent, "EVA_DTS_Hi!");
        findOrCreateFolder(parent, "CONFIGURATION");
        findOrCreateFolder(parent, "MAXIBOX");
    }

    public DocumentFile getBreasyConfigFolder(String subfolder) {
        DocumentFile folder = findOrCreateFolder(rootFolder, "BreasyConfig");
        return findOrCreateFolder(folder, subfolder);
    }

    /**
     * Walks location, then machine, then subfolder, creating each as needed. Callers pass the
     * subfolder names.
     */
    public DocumentFile getFolder(String location, String machine, String subfolder) {
        DocumentFile folder = getLocationFolder(location);
        folder = findOrCreateFolder(folder, machine);
        return findOrCreateFolder(folder, subfolder);
    }

    public DocumentFile getPricesFolder(String subfolder) {
        DocumentFile folder = findOrCreateFolder(rootFolder, "Prices");
        return findOrCreateFolder(folder, subfolder);
    }

    public void setRootFolder(DocumentFile rootFolder) {
        this.rootFolder = rootFolder;
    }
}
