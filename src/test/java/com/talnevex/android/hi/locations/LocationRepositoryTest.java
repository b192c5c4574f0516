/*
 * Checks two LocationRepository rules under Robolectric: which configuration and price folders
 * each kit-name prefix maps to, and that deleting a location with no stored row leaves the machine
 * rows alone. Host.reset clears the shared state after each test.
 */
package com.talnevex.android.hi.locations;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.util.DocumentManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationRepositoryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void reset() {
        Host.reset();
    }

    private static String path(DocumentFile folder) {
        // A null folder gives null, which is how a prefix without folders shows up as "null null".
        if (folder == null) {
            return null;
        }
        String id = DocumentsContract.getDocumentId(folder.getUri());
        // The +1 skips the separator after the tree's own id, which leaves the path relative to
        // the storage tree.
        return id.substring(DocumentsContract.getTreeDocumentId(folder.getUri()).length() + 1);
    }

    /**
     * The kit's code names the machine's model (PE: Platinum EXE, PM: Platinum MDB, LM: Light):
     * its Breasy configurations and its price files each have the folder of that model.
     */
    @Test
    public void eachModelHasItsOwnConfigurationAndPriceFolders() throws Exception {
        DocumentManager.getInstance().initialize(RuntimeEnvironment.getApplication(), Host.storageFolder(temp.newFolder()));
        List<String> folders = new ArrayList<>();
        // Only the name's prefix varies; CG is expected to have neither folder.
        for (String kit : new String[]{"PE0042", "PM0042", "LM0042", "CG0042"}) {
            // Each setMachine replaces the current machine before both folders are read for it.
            LocationRepository.getInstance().setMachine(new Machine(kit, "00:11:22:33:44:55"));
            folders.add(path(LocationRepository.getInstance().getBreasyConfigFolder()) + " " + path(LocationRepository.getInstance().getPricesFolder()));
        }
        assertEquals(List.of("BreasyConfig/Exe Prices/Exe", "BreasyConfig/Mdb Prices/Mdb",
                "BreasyConfig/Light Prices/Light", "null null"), folders);
    }

    /**
     * A new row is read back through the Uri that its insert gives; deleting a location that has
     * no stored row (already deleted) leaves the machines as they are.
     */
    @Test
    public void aNewRowIsReadThroughItsUriAndDeletingALocationNotStoredLeavesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The machine row goes straight into the provider with location_id 1, and no location is
        // saved.
        ContentValues kit = new ContentValues();
        kit.put("name", "PM0001");
        kit.put("long", "00:11:22:33:44:01");
        kit.put("location_id", 1);
        Uri row = context.getContentResolver().insert(Provider.MACHINE_URI, kit);
        // No location named Bar Roma is stored, so this delete must not touch the machine row.
        LocationRepository.getInstance().deleteLocation(context, "Bar Roma");
        try (Cursor c = context.getContentResolver().query(row, null, null, null, null)) {
            // The Uri returned by insert addresses that single row.
            c.moveToFirst();
            assertEquals("PM0001", c.getString(c.getColumnIndex("name")));
        }
    }
}
