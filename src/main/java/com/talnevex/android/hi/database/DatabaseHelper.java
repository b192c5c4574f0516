/*
 * Opens the app's SQLite database, creates the location and machine tables when the database is
 * first made, and copies the whole database file out to, or in from, a document store. Both copy
 * methods close the helper's connection around the file work, so the file on disk is the one being
 * copied or replaced. Each reports through a Bundle whose "result" flag starts false and turns
 * true only on success. Export adds the written document's URI under "export_uri", and import
 * reads its source path from "import_path".
 */
package com.talnevex.android.hi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; a database stored with a lower version is handed to onUpgrade
     * when it is next opened.
     */
    public static int DATABASE_VERSION = 2;
    private static String DATABASE_NAME = "HiDB.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Runs only from onCreate, which SQLiteOpenHelper calls when no database file exists yet.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(LocationTable.createTableSql());
        db.execSQL(MachineTable.createTableSql());
    }

    public Bundle exportDatabase(Context context) {
        // Opening and then closing creates the file if it is missing and releases the connection
        // before the raw bytes are read.
        SQLiteDatabase db = getWritableDatabase();
        db.close();

        File file = context.getDatabasePath(DATABASE_NAME);

        Bundle bundle = new Bundle();
        bundle.putBoolean("result", false);

        if (file != null) {
            // The "yyyyMMdd_HHmmss" pattern gives 8 date digits, an underscore and 6 time digits,
            // so with ".dbl" added, exported names sort by export time.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String formattedDate = df.format(new Date());
            String filename = String.format("%s.%s", formattedDate, "dbl");

            byte[] fileBytes = FileUtils.readFileBytes(file.getAbsolutePath());
            DocumentFile fileDoc = DocumentManager.getInstance().writeBytes(null, filename, fileBytes);
            // A null document leaves "result" false and puts no URI in the Bundle.
            if(fileDoc!=null) {
                bundle.putBoolean("result", true);
                bundle.putString("export_uri", fileDoc.getUri().toString());
            }
        }
        return bundle;
    }

    public Bundle importDatabase(Context context, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", false);

        String filename = extras.getString("import_path");

        // Only the suffix is checked; names produced by exportDatabase always end in "dbl".
        if(filename.endsWith("dbl")) {
            // Closes the helper's open connection so the file can be overwritten without a live
            // handle on it.
            close();
            File file = context.getDatabasePath(DATABASE_NAME);
            try {
                // overwrite the database file with the imported copy, then reopen it
                DocumentManager.getInstance().copyFile(filename,
                        file.getParentFile().getAbsolutePath(), "/"+file.getName(), true);

                // Reopens the copied file through the helper, so a copy with a lower version
                // passes through onUpgrade here.
                SQLiteDatabase db = getWritableDatabase();
                db.close();

                bundle.putBoolean("result", true);
            } catch(IOException io) {
                io.printStackTrace();
            }
        } else {
            Logger.error("Invalid file to import");
        }
        return bundle;
    }
}
