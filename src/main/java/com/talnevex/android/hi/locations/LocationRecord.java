/*
 * Serializable holder for one location row, where id is the row's _id and folderName is the key
 * that locations are looked up by.
 */
package com.talnevex.android.hi.locations;

import java.io.Serializable;

public class LocationRecord implements Serializable {
    public String folderName;
    public long id;
    public String department;
    public String province;
    public String cap;
    public String address;
    public String notes;
}
