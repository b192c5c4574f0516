package com.talnevex.android.hi.util;

import android.os.Environment;

/**
 * Folder layout under the root: Locations/<location>/<machine>/<subfolder>, plus
 * BreasyConfig/<subfolder> and Prices/<subfolder>. Every getter creates any missing folder on its
 * path, so even lookups write to storage.
 */
public class FolderNavigator {

    /**
     * Must be set through setRootFolder before any getter is called.
     */
    private b.h.a.a rootFolder;

    // Returns the child directory with the given name (case-insensitive), creating it when missing
    private b.h.a.a createLocationFolder(b.h.a.a parent, String name) {
        for (b.h.a.a child : parent.m()) {
            if (child.k() && child.i().equalsIgnoreCase(name)) {
                return child;
            }
        }
        // Runs only when no existing entry matched, so calling this again never adds a duplicate
        // folder.
        return parent.a(name);
    }

    /**
     * Gives "<external storage dir>/HiManager", used as the root when no tree Uri is supplied.
     */
    protected static String getHiManagerPath() {
        return String.format("%s/%s", Environment.getExternalStorageDirectory(), "HiManager");
    }

    public b.h.a.a getLocationFolder(String location) {
        return createLocationFolder(getLocationsFolder(), location);
    }

    public b.h.a.a getLocationsFolder() {
        return createLocationFolder(rootFolder, "Locations");
    }

    public void createSubfolders(String location, String machine) {
        b.h.a.a parent = getLocationFolder(location);
        parent = createLocationFolder(parent, machine);

        // These three folder names must match the ones getEvaDtsFolder, getConfigurationFolder and
        // getMaxiboxFolder ask for.
        createLocationFolder(parent, "EVA_DTS_Hi!");
        createLocationFolder(parent, "CONFIGURATION");
        createLocationFolder(parent, "MAXIBOX");
    }

    public b.h.a.a getBreasyConfigFolder(String subfolder) {
        b.h.a.a folder = createLocationFolder(rootFolder, "BreasyConfig");
        return createLocationFolder(folder, subfolder);
    }

    /**
     * Any subfolder name is accepted here (for example "FIRMWARE"), not only the three made by
     * createSubfolders.
     */
    public b.h.a.a getFolder(String location, String machine, String subfolder) {
        b.h.a.a folder = getLocationFolder(location);
        folder = createLocationFolder(folder, machine);
        return createLocationFolder(folder, subfolder);
    }

    public b.h.a.a getPricesFolder(String subfolder) {
        b.h.a.a folder = createLocationFolder(rootFolder, "Prices");
        return createLocationFolder(folder, subfolder);
    }

    public void setRootFolder(b.h.a.a rootFolder) {
        this.rootFolder = rootFolder;
    }
}
