/*
 * Exposes the location and machine tables through content URIs, where a trailing numeric segment
 * picks a single row by _ID. The matcher codes decide the table and row filter for every
 * operation. Query, insert, update and delete all use the one DatabaseHelper made in onCreate.
 * Each write notifies observers of the URI it was given, which refreshes cursors that query
 * registered on that URI. call sends "exportDB" and "import" to the helper's file-copy methods and
 * passes any other method name to the base class.
 */
package com.talnevex.android.hi.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

public class Provider extends ContentProvider implements BaseColumns {
    public static final Uri LOCATION_URI =
            Uri.parse("content://com.talnevex.android.hi.database.provider/location");

    public static final Uri MACHINE_URI =
            Uri.parse("content://com.talnevex.android.hi.database.provider/machine");

    /**
     * Codes: 0 is the location table, 1 is one location row, 2 is the machine table and 3 is one
     * machine row; "#" matches digits only, so in cases 1 and 3 the last path segment is numeric.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.talnevex.android.hi.database.provider", "location", 0);
        URI_MATCHER.addURI("com.talnevex.android.hi.database.provider", "location/#", 1);
        URI_MATCHER.addURI("com.talnevex.android.hi.database.provider", "machine", 2);
        URI_MATCHER.addURI("com.talnevex.android.hi.database.provider", "machine/#", 3);
    }
    /**
     * Set in onCreate; every other method reads from it.
     */
    private DatabaseHelper dbHelper;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The helper's Bundle is returned as is, so callers read its "result" key.
        if(method.equals("exportDB")) {
            return dbHelper.exportDatabase(getContext());
        } else if(method.equals("import")) {
            return dbHelper.importDatabase(getContext(), extras);
        } else {
            return super.call(method, arg, extras);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table = "";
        // For row URIs the id test is placed before the caller's selection. For example,
        // location/7 with "name=?" becomes "_id=7 AND name=?", and selectionArgs still bind to the
        // caller's placeholders.
        switch (URI_MATCHER.match(uri)) {
            case 2:
                table = MachineTable.tableName;
                break;
            case 3:
                table = MachineTable.tableName;
                if(selection != null) {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment()+" AND "+selection;
                } else {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment();
                }
                break;
            case 0:
                table = LocationTable.tableName;
                break;
            case 1:
                table = LocationTable.tableName;
                if(selection != null) {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment()+" AND "+selection;
                } else {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment();
                }
                break;
            default:
                selection = "";
        }
        int rowsDeleted = db.delete(table, selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Table URIs report a cursor.dir type and row URIs a cursor.item type; other URIs get
        // null.
        switch (URI_MATCHER.match(uri))
        {
            case 0:
                return "vnd.android.cursor.dir" + "/vnd.all_location";
            case 1:
                return "vnd.android.cursor.item" + "/vnd.single_location";
            case 2:
                return "vnd.android.cursor.dir" + "/vnd.all_machine";
            case 3:
                return "vnd.android.cursor.item" + "/vnd.single_machine";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only table URIs accept inserts; row URIs and unmatched URIs return null without touching
        // the database.
        if(URI_MATCHER.match(uri)==0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.insert(LocationTable.tableName, null, values);
            String newUri = "content://com.talnevex.android.hi.database.provider/location/" + id;
            // The notification goes to the table URI that was passed in, not to the new row's URI.
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse(newUri);
        } else if(URI_MATCHER.match(uri)==2) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.insert(MachineTable.tableName, null, values);
            String newUri = "content://com.talnevex.android.hi.database.provider/machine/" + id;
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.parse(newUri);
        } else
            return null;
    }

    @Override
    public boolean onCreate() {
            // Opening a writable database at startup runs onCreate of the helper, so the tables
            // exist before the first request.
            dbHelper = new DatabaseHelper(getContext());
            dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // For row URIs, appendWhere adds the _ID test, which SQLiteQueryBuilder ANDs with the
        // caller's selection.
        switch (URI_MATCHER.match(uri)) {
            case 0:
                qb.setTables(LocationTable.tableName);
                break;
            case 2:
                qb.setTables(MachineTable.tableName);
                break;
            case 1:
                qb.setTables(LocationTable.tableName);
                qb.appendWhere(BaseColumns._ID+"="+uri.getLastPathSegment());
                break;
            case 3:
                qb.setTables(MachineTable.tableName);
                qb.appendWhere(BaseColumns._ID+"="+uri.getLastPathSegment());
                break;
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI so that notifyChange from insert, update or delete
        // makes it reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "";

        // Builds the same table and id filter as delete, e.g. machine/3 with no selection becomes
        // "_id=3".
        switch (URI_MATCHER.match(uri)) {
            case 2:
                table = MachineTable.tableName;
                break;
            case 3:
                table = MachineTable.tableName;
                if(selection != null) {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment()+" AND "+selection;
                } else {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment();
                }
                break;
            case 0:
                table = LocationTable.tableName;
                break;
            case 1:
                table = LocationTable.tableName;
                if(selection != null) {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment()+" AND "+selection;
                } else {
                    selection = BaseColumns._ID+"="+uri.getLastPathSegment();
                }
                break;
            default:
                selection = "";
        }

        int rowsUpdated = db.update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
