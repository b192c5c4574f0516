/*
 * Builds the SQL statement that creates the Location table, with the integer _id key from
 * BaseColumns and six required text columns.
 */
package com.talnevex.android.hi.database;

import android.provider.BaseColumns;

public class LocationTable implements BaseColumns {
    public static String tableName = "Location";

    public static String createTableSql() {
        // IF NOT EXISTS lets the statement run again without failing once the table exists.
        String result = "CREATE TABLE IF NOT EXISTS " + tableName + " ( ";
        result += LocationTable._ID + " INTEGER PRIMARY KEY, ";
        result += "folder_name TEXT NOT NULL, ";
        result += "address TEXT NOT NULL, ";
        result += "cap TEXT NOT NULL, ";
        result += "department TEXT NOT NULL, ";
        result += "notes TEXT NOT NULL, ";
        result += "province TEXT NOT NULL ";
        result += " )";
        return result;
    }
}
