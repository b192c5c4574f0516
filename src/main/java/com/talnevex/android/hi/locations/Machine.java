/*
 * Serializable value for one machine, holding its name, its address and its location id; it is
 * built either from name and address or from a machine row by fromCursor. Callers set the public
 * locationFolder field, and LocationRepository.saveMachine uses it to place the machine's
 * subfolders.
 */
package com.talnevex.android.hi.locations;

import android.database.Cursor;

import java.io.Serializable;

public class Machine  implements Serializable {

    private String name, address;
    public String locationFolder;
    private long locationId;

    public Machine(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    /**
     * Reads the name, "long" (the address) and location_id columns of the cursor's current row, so
     * the caller must position the cursor first.
     */
    public static Machine fromCursor(Cursor cursor) {
        Machine machine = new Machine(
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("long"))
        );
        machine.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        return machine;
    }

    /**
     * Per-name state kept in LocationRepository; visibilityOf returns NONE for names it has not
     * stored.
     */
    public enum MachineVisibility {
        NONE,
        VISIBLE,
        VISIBLE_BONDED

    }
}
