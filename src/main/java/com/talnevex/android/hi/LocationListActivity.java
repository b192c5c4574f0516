/*
 * Lists the saved locations from the provider through a CursorLoader with id 1100, sorted by
 * folder name without regard to case, and routes the dialog callbacks to import, export or delete.
 * Import takes three steps: the positive button of dialog 102025 opens the document picker,
 * onActivityResult keeps the chosen Uri in importUri and shows a confirm dialog, and the confirm
 * (102026) copies the document to the cache and passes its path to the provider's "import" call.
 * Export is the negative button of the same dialog and runs the provider's "exportDB" call.
 */
package com.talnevex.android.hi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.talnevex.android.hi.adapter.LocationAdapter;
import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.locations.LocationRecord;
import com.talnevex.android.hi.locations.LocationOptionsDialog;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The home screen: the saved locations, a button for a new one, and the database import/export
 * menu item. A tap opens the location, a long press offers to delete it.
 */
public class LocationListActivity extends BaseMenuActivity implements LoaderManager.LoaderCallbacks<Cursor>, ButtonDialogFragment.ActionListener, LocationOptionsDialog.LocationDeleteListener {

    // Request code 1 is the folder picker of PermissionActivity.
    private final static int PICK_IMPORT_FILE = 2;
    /**
     * Built with no cursor in onCreate and filled only when the loader delivers one.
     */
    private LocationAdapter locationAdapter;
    /**
     * Set in onActivityResult and read later in importDatabase, because the confirm dialog stands
     * between picking the file and importing it.
     */
    private Uri importUri;

    /**
     * LocationDetailActivity reads the location to show from the repository; null opens a new
     * one.
     */
    private void openLocation(LocationRecord location) {
        // Stored before the activity starts, so the detail screen finds the location already set
        // when it is created.
        LocationRepository.getInstance().setLocation(location);
        startActivity(new Intent(this, LocationDetailActivity.class));
    }

    private void pickImportFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, and CATEGORY_OPENABLE limits the picker to documents that can
        // be read as a stream.
        intent.setType("*/*");
        startActivityForResult(intent, PICK_IMPORT_FILE);
    }

    private void exportDatabase() {
        // The provider's reply carries a "result" flag and, on success, an "export_uri" whose
        // display name goes into the toast.
        Bundle result = getContentResolver().call(Provider.LOCATION_URI, "exportDB", null, null);
        if (result.getBoolean("result")) {
            String name = FileUtils.toDocumentFile(this, Uri.parse(result.getString("export_uri"))).getName();
            Toast.makeText(this, getString(R.string.db_export_success, name), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.db_export_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The provider imports from a file path, so the chosen document is copied into the cache
     * under its own name first.
     */
    private void importDatabase(String fileName) {
        // The copy takes the display name passed back by the confirm dialog, so a file picked as
        // "backup.db" becomes cacheDir/backup.db.
        File copy = new File(getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(FileUtils.readUriBytes(this, importUri));
        } catch (IOException e) {
            Logger.error("Import copy failed: " + e.getMessage());
        }
        Bundle extras = new Bundle();
        extras.putString("import_path", copy.getAbsolutePath());
        // The provider reads the cached copy from the "import_path" extra.
        Bundle result = getContentResolver().call(Provider.LOCATION_URI, "import", null, extras);
        // The cached copy is removed once the provider call returns, whether the import succeeded
        // or not.
        copy.delete();
        if (result.getBoolean("result")) {
            Toast.makeText(this, R.string.db_import_success, Toast.LENGTH_LONG).show();
            // The provider sends no change notice for a new database file, so the list is read again.
            getSupportLoaderManager().restartLoader(1100, null, this);
        } else {
            Toast.makeText(this, R.string.db_import_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they are already in place while the base
        // class's onCreate runs.
        showHomeUp = false;
        showImportExport = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);
        setTitle(R.string.title_activity_location_list);

        locationAdapter = new LocationAdapter(this, null);
        ListView locationList = findViewById(R.id.list_locations);
        // The empty view is shown while the adapter has no rows, including before the first load
        // finishes.
        locationList.setEmptyView(findViewById(R.id.textViewNoLocation));
        locationList.setAdapter(locationAdapter);
        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLocation(locationAdapter.getItem(position));
            }
        });
        locationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LocationOptionsDialog dialog = LocationOptionsDialog.newInstance(locationAdapter.getItem(position));
                dialog.show(getSupportFragmentManager(), "LocationOptionsDialog");
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        AppCompatButton newButton = findViewById(R.id.btn_new_location);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocation(null);
            }
        });
        // restartLoader in importDatabase uses the same id 1100 to reload this list.
        getSupportLoaderManager().initLoader(1100, null, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves importUri unchanged and shows
        // nothing.
        if (requestCode == PICK_IMPORT_FILE && resultCode == Activity.RESULT_OK && data != null) {
            importUri = data.getData();
            String name = FileUtils.toDocumentFile(this, importUri).getName();
            // The confirm dialog's positive click arrives in onPositiveClick as 102026.
            DialogFactory.createImportConfirmDialog(this, name).show(getSupportFragmentManager(), "generic_dialog");
        }
    }

    @Override
    public void onDelete(String locationPath) {
        LocationRepository.getInstance().deleteLocation(this, locationPath);
    }

    /**
     * 102025 is the import/export choice, whose positive button is import; 102026 confirms the
     * import of the chosen file, whose name comes back as extra.
     */
    @Override
    public void onPositiveClick(int code, String extra) {
        if (code == 102025) {
            pickImportFile();
        } else if (code == 102026) {
            importDatabase(extra);
        }
    }

    @Override
    public void onNegativeClick(int code) {
        // Codes other than 102025 have no negative action here.
        if (code == 102025) {
            exportDatabase();
        }
    }

    @Override
    public void onNeutralClick(int code) { }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, and no selection returns every row; COLLATE
        // NOCASE puts "apple" before "Banana".
        return new CursorLoader(this, Provider.LOCATION_URI, null, null, null, "folder_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the adapter only switches to the new one.
        locationAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor before the loader closes it.
        locationAdapter.swapCursor(null);
    }
}
