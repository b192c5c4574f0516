/*
 * Process-wide singleton that holds the currently selected location and machine and reads and
 * writes location and machine rows through the app's content provider. Locations are matched by
 * folder_name and machines by name, and each machine is tied to a location through location_id.
 * Saving also asks DocumentManager to create matching folders. The current machine's name prefix
 * (PE, PM or LM) decides which config and prices folders apply. Pausing keeps the machine in a
 * backup slot while ConnectionManager is suspended, and removeBackup later resumes it; callers
 * fill a per-name visibility map that visibilityOf reads back.
 */
package com.talnevex.android.hi.locations;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.device.bluetooth.connection.ConnectionManager;

import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.Logger;

import java.util.HashMap;

public class LocationRepository {

    /**
     * Written by setPaused; no method in this class reads it back.
     */
    private boolean autoSave = true;
    private static LocationRepository instance;
    private boolean active;
    /**
     * Name of the last non-null machine given to setMachine; the prefix checks and the folder
     * getters read it.
     */
    private String machineCode;
    /**
     * backupMachine holds the machine saved by setPaused(false) until removeBackup resumes it and
     * clears the slot.
     */
    private Machine backupMachine, machine;
    /**
     * Stays 0 while no location is selected; hasMachine and saveMachine scope their machine rows
     * by this id.
     */
    private long locationId;
    private String folderName;
    /**
     * Opaque byte that callers set; resetState puts it back to 0.
     */
    private byte state;
    private HashMap<String, Machine.MachineVisibility> visibilityByName;

    private LocationRepository() {
        instance = this;
        visibilityByName = new HashMap<>();
    }

    /**
     * The instance is created lazily on first use, and visibilityOf and the folder getters reach
     * the shared state through this method.
     */
    public static LocationRepository getInstance() {
        if (instance == null) {
            instance = new LocationRepository();
        }
        return instance;
    }

    /**
     * A null name, or a name never passed to putVisibility, gives NONE instead of null, so callers
     * can use the result without a null check.
     */
    public static Machine.MachineVisibility visibilityOf(String name) {
        if (name != null) {
            Machine.MachineVisibility visibility = getInstance().getVisibility(name);
            if (visibility != null) return visibility;
        }
        return Machine.MachineVisibility.NONE;
    }

    /**
     * For each machine row of location id, this ensures a subfolder named after the machine under
     * path. The numeric id is concatenated straight into the selection, and the cursor is closed
     * after the loop.
     */
    private void loadMachines(Context context, String path, long id) {
        String selection = "location_id = " + id;
        Cursor machinesCursor = context.getContentResolver().query(Provider.MACHINE_URI, null, selection, null, null);
        if (machinesCursor != null) {
            while (machinesCursor.moveToNext()) {
                String machineName = machinesCursor.getString(machinesCursor.getColumnIndex("name"));
                DocumentManager.getInstance().ensureSubfolders(path, machineName);
            }
            machinesCursor.close();
        }
    }

    /**
     * Passing null clears the selection to a null folder name and id 0.
     */
    public void setLocation(LocationRecord location) {
        if (location == null) {
            folderName = null;
            this.locationId = 0;
        } else {
            folderName = location.folderName;
            locationId = location.id;
        }
    }

    public void putVisibility(String machineName, Machine.MachineVisibility visibility) {
        visibilityByName.put(machineName, visibility);
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Rows are matched by name across all locations. For each row whose stored "long" value
     * differs from newAddress ignoring case, the update reuses the same name selection, so every
     * row with that name receives newAddress. Any exception from the resolver is swallowed, and
     * the caller gets no result either way.
     */
    public void updateAddress(String name, String newAddress, Context context) {
        if (newAddress != null && name != null) {
            String selection = "name = ?";
            String[] selectionArgs = {name};
            try (Cursor machinesCursor = context.getContentResolver().query(Provider.MACHINE_URI, null, selection, selectionArgs, null)) {
                if (machinesCursor != null) {
                    // Position -1 is before the first row, so the first moveToNext lands on row 0.
                    machinesCursor.moveToPosition(-1);
                    while (machinesCursor.moveToNext()) {
                        String oldAddress = machinesCursor.getString(machinesCursor.getColumnIndex("long"));
                        if (!oldAddress.equalsIgnoreCase(newAddress)) {
                            ContentValues values = new ContentValues();
                            values.put("long", newAddress);
                            if (context.getContentResolver().update(Provider.MACHINE_URI, values, selection, selectionArgs) > 0)
                                Logger.debug("Address change!");
                            else Logger.error("no Address change!");
                        }
                    }
                }
            } catch (Exception e) {
                // errors are ignored
            }
        }
    }

    /**
     * The location's _id is read before its row is deleted, because its machines are then deleted
     * by location_id. If the query returns no cursor or no row, id stays -1 and the machines are
     * left in place.
     */
    public void deleteLocation(final Context context, String locationPath) {
        long id = -1;
        String selection = "folder_name = ?";
        String[] selectionArgs = {String.valueOf(locationPath)};
        Cursor locationsCursor = context.getContentResolver().query(Provider.LOCATION_URI, null, selection, selectionArgs, null);
        if (locationsCursor != null) {
            if (locationsCursor.moveToFirst())
                id = locationsCursor.getLong(locationsCursor.getColumnIndex("_id"));
            locationsCursor.close();
        }
        // The location row is deleted even when no id was found; the result of the delete changes
        // only what is logged.
        if (context.getContentResolver().delete(Provider.LOCATION_URI, selection, selectionArgs) > 0) {
            Logger.debug("Delete location " + locationPath);
        } else Logger.error("Delete location " + locationPath + " error");
        if (id != -1) {
            // delete machines
            String machineSelection = "location_id = " + id;
            int counts = context.getContentResolver().delete(Provider.MACHINE_URI, machineSelection, null);
            if (counts > 0) {
                Logger.debug("Delete " + counts + " machines of location" + locationPath);
            } else Logger.notice("No machines deleted for location " + locationPath);
        }
    }

    /**
     * Every machine row with this name is deleted, whatever its location; zero deleted rows, or
     * more than one, is logged as an error.
     */
    public void deleteMachine(Machine machine, Context context) {
        String selection = "name = ?";
        String[] selectionArgs = {String.valueOf(machine.getName())};
        int machinesDeleted = context.getContentResolver().delete(Provider.MACHINE_URI, selection, selectionArgs);
        if (machinesDeleted == 1) Logger.debug("Machine " + machine.getName() + " deleted!");
        else Logger.error("Machine " + machine.getName() + " error during delete!");
    }

    /**
     * Returns true when at least one location row has this folder name, and false both when no row
     * matches and when the query returns no cursor.
     */
    public boolean hasLocation(Context context, String path) {
        String selection = "folder_name = ?";
        String[] selectionArgs = {String.valueOf(path)};
        Cursor locationsCursor = context.getContentResolver().query(Provider.LOCATION_URI, null, selection, selectionArgs, null);
        if (locationsCursor != null) {
            boolean result = locationsCursor.getCount() > 0;
            locationsCursor.close();
            return result;
        }
        return false;
    }

    /**
     * The match is limited to the current locationId, so the same name under another location is
     * not found; with no location selected, id 0 is used.
     */
    public boolean hasMachine(Context context, String machineName) {
        String machineSelection = "name = ? AND location_id = " + locationId;
        String[] selectionArgs = {String.valueOf(machineName)};
        Cursor machinesCursor = context.getContentResolver().query(Provider.MACHINE_URI, null, machineSelection, selectionArgs, null);
        if (machinesCursor != null) {
            boolean result = machinesCursor.getCount() > 0;
            machinesCursor.close();
            return result;
        }
        return false;
    }

    /**
     * The folder is picked by the machineCode prefix, tested as PE, then PM, then LM; for example
     * "PM12" gives the MDB folder, and any other prefix gives null. setMachine must have been
     * called first with a non-null machine, because machineCode is read directly.
     */
    public DocumentFile getBreasyConfigFolder() {
        if (getInstance().isPeCode()) {
            return DocumentManager.getInstance().getBreasyExeFolder();
        } else if (getInstance().isPmCode()) {
            return DocumentManager.getInstance().getBreasyMdbFolder();
        } else if (getInstance().isLmCode()) {
            return DocumentManager.getInstance().getBreasyLightFolder();
        }
        return null;
    }

    public Machine getMachine() {
        return machine;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getFolderName() {
        return folderName;
    }

    public Machine.MachineVisibility getVisibility(String machineName) {
        return visibilityByName.get(machineName);
    }


    public byte getState() {
        return state;
    }

    /**
     * Same prefix order as getBreasyConfigFolder, but it returns the matching prices folder, or
     * null for an unknown prefix.
     */
    public DocumentFile getPricesFolder() {
        if (getInstance().isPeCode()) {
            return DocumentManager.getInstance().getPricesExeFolder();
        } else if (getInstance().isPmCode()) {
            return DocumentManager.getInstance().getPricesMdbFolder();
        } else if (getInstance().isLmCode()) {
            return DocumentManager.getInstance().getPricesLightFolder();
        }
        return null;

    }

    /**
     * The prefix tests are case-sensitive, so a name like "pe01" matches none of the three.
     */
    public boolean isPeCode() {
        return machineCode.startsWith("PE");
    }

    public boolean isLmCode() {
        return machineCode.startsWith("LM");
    }

    public boolean isPmCode() {
        return machineCode.startsWith("PM");
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Passing false keeps the current machine as the backup and suspends the ConnectionManager.
     * Passing true only sets autoSave; it neither resumes nor clears the backup.
     */
    public void setPaused(boolean autoSave) {
        this.autoSave = autoSave;
        if (!autoSave) {
            backupMachine = machine;
            ConnectionManager.getInstance().suspend();
        }
    }

    /**
     * Resumes the ConnectionManager with the machine saved by setPaused(false) and empties the
     * slot. When no backup is held, for example on a second call, it does nothing and returns
     * false.
     */
    public boolean removeBackup() {
        if (backupMachine != null) {
            ConnectionManager.getInstance().resume(backupMachine);
            backupMachine = null;
            return true;
        }
        return false;
    }

    public void clearVisibilities() {
        visibilityByName.clear();
    }

    public void resetState() {
        state = 0;
    }

    /**
     * Returns -2 if another row already uses this folder name (compared ignoring case) under a
     * different id, -1 if the insert or update fails, and 1 on success. For example, saving a new
     * record with id 0 and folder "Shop" while row 5 holds "Shop" gives -2, whereas editing row 5
     * itself passes because the ids are equal.
     */
    public int saveLocation(final Context context, boolean isNew, LocationRecord location) {
        boolean exist = false;
        String selection = "folder_name = ?";
        String[] selectionArgs = {String.valueOf(location.folderName)};
        Cursor locationsCursor = context.getContentResolver().query(Provider.LOCATION_URI, null, selection, selectionArgs, null);
        if (locationsCursor != null) {
            locationsCursor.moveToPosition(-1);
            while (locationsCursor.moveToNext()) {
                String currentFolderName = locationsCursor.getString(
                        locationsCursor.getColumnIndex("folder_name"));
                long id = locationsCursor.getLong(locationsCursor.getColumnIndex("_id"));
                if (currentFolderName.equalsIgnoreCase(location.folderName) && id != location.id) {
                    exist = true;
                }
            }
            locationsCursor.close();
        }

        if (!exist) {
            // The folder is created before the database write, so it exists even when that write
            // then fails.
            DocumentManager.getInstance().ensureLocationFolder(location.folderName);
            ContentValues values = new ContentValues();
            values.put("address", location.address);
            values.put("cap", location.cap);
            values.put("department", location.department);
            values.put("folder_name", location.folderName);
            values.put("notes", location.notes);
            values.put("province", location.province);
            if (isNew) {
                Uri uri = context.getContentResolver().insert(Provider.LOCATION_URI, values);
                // A null URI, or any id below 1, counts as a failed insert and returns -1 before
                // the selection is changed.
                long id = uri == null ? -1 : ContentUris.parseId(uri);
                if (id < 1) return -1;
                // Only a newly inserted location becomes the current selection; updating an
                // existing one leaves folderName and locationId as they were.
                folderName = location.folderName;
                locationId = id;
            } else {
                // Before the row is updated, each of this location's machines gets a subfolder
                // under the possibly new folder name.
                loadMachines(context, location.folderName, location.id);
                // The row is matched by _id rather than folder_name, so a renamed folder still
                // updates the right row.
                selection = "_id = " + location.id;
                int affectedRows = context.getContentResolver().update(Provider.LOCATION_URI, values, selection, null);
                if (affectedRows <= 0) return -1;
            }
            return 1;
        }
        return -2;
    }

    /**
     * Returns false only when a machine with this name already exists under the current location.
     * Otherwise it creates subfolders under the machine's locationFolder, inserts a row linked to
     * the current locationId, and returns true whether or not the insert produced a URI; that
     * outcome only changes the log.
     */
    public boolean saveMachine(Machine currentMachine, Context context) {
        if (hasMachine(context, currentMachine.getName())) {
            Logger.debug("Machine " + currentMachine.getName() + " already saved");
            return false;
        }
        DocumentManager.getInstance().ensureSubfolders(currentMachine.locationFolder, currentMachine.getName());
        ContentValues values = new ContentValues();
        values.put("location_id", locationId);
        values.put("name", currentMachine.getName());
        values.put("long", currentMachine.getAddress());
        Uri uri = context.getContentResolver().insert(Provider.MACHINE_URI, values);
        if (uri != null)
            Logger.debug("Machine " + currentMachine.getName() + " saved!");
        else Logger.error("Machine " + currentMachine.getName() + " error during save!");
        return true;
    }

    /**
     * Passing null clears the machine but leaves machineCode as it was, so the prefix checks keep
     * answering for the previous machine.
     */
    public void setMachine(Machine  machine) {
        this.machine = machine;
        if (machine != null) machineCode = machine.getName();
    }
}
