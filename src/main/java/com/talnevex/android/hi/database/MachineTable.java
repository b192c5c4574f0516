/*
 * Builds the SQL statement that creates the Machine table, whose location_id column refers to a
 * Location row by its _id.
 */
package com.talnevex.android.hi.database;

import android.provider.BaseColumns;

public class MachineTable implements BaseColumns {
    public static String tableName = "Machine";

    public static String createTableSql() {
        String result = "CREATE TABLE IF NOT EXISTS " + tableName + " ( ";
        result += MachineTable._ID + " INTEGER PRIMARY KEY, ";
        result += "name TEXT NOT NULL, ";
        result += "long TEXT NOT NULL, ";
        result += "location_id INTEGER NOT NULL, ";
        // The table name comes from LocationTable.tableName, but the referenced column name _id is
        // written out here.
        result += "FOREIGN KEY( location_id ) REFERENCES " + LocationTable.tableName + " ( _id ) ";
        result += " )";
        return result;
    }
}
