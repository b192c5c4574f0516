/*
 * Checks that a .cau file opened from the Files app is copied into the firmware folder of the
 * machine the user picks. The test prepares a storage tree with persisted permission, one location
 * and one machine saved through `LocationRepository`. It then confirms the manifest sends a `VIEW`
 * intent for the document URI to `CopyFileToMachineActivity`. Choosing the only machine and
 * pressing copy must produce a byte-exact copy under Locations, a `file_imported` toast and a
 * finishing screen.
 */
package com.talnevex.android.hi.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.talnevex.android.hi.CopyFileToMachineActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRecord;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.util.DocumentManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CopyFileToMachineActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void aCauFileOpenedWithTheAppIsCopiedIntoTheChosenMachinesFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = temp.newFolder("storage");
        Uri tree = Host.storageFolder(storage);
        // Read and write permission on the tree is persisted before `DocumentManager` is
        // initialized with it.
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentManager.getInstance().initialize(app, tree);
        LocationRecord bar = new LocationRecord();
        bar.folderName = "Bar Roma";
        // Each of these fields is set to an empty string in one chained assignment. Only the
        // folder name matters to this test.
        bar.address = bar.cap = bar.department = bar.notes = bar.province = "";
        LocationRepository.getInstance().saveLocation(app, true, bar);
        Machine machine = new Machine("PM0042", "00:11:22:33:44:55");
        // The machine is tied to the location through its folder name, which becomes part of the
        // copy's path.
        machine.locationFolder = "Bar Roma";
        LocationRepository.getInstance().saveMachine(machine, app);
        // Opened from the Files app: a document of the external storage, a version in its name.
        File firmware = new File(temp.newFolder("Download"), "kiosk_fw_3.2.cau");
        Files.write(firmware.toPath(), new byte[]{1, 2, 3});
        // A document URI of the external storage provider, as the Files app hands it over. The
        // resolver check shows the manifest routes it to the copy screen.
        Intent open = new Intent(Intent.ACTION_VIEW, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/kiosk_fw_3.2.cau"));
        assertEquals(CopyFileToMachineActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        CopyFileToMachineActivity copy = Robolectric.buildActivity(CopyFileToMachineActivity.class, open).setup().get();
        // The idle run lets the machine list load before its first row is tapped.
        Host.idle();
        ListView machines = copy.findViewById(R.id.listViewRadioMachine);
        // Row 0 is the only machine saved above.
        machines.performItemClick(machines.getAdapter().getView(0, null, machines), 0, 0);
        copy.findViewById(R.id.buttonCopyFile).performClick();

        // The copy goes to Locations, then the location folder, the machine name given to
        // `Machine` and FIRMWARE, and it keeps the original file name, version included.
        File copied = new File(storage, "Locations/Bar Roma/PM0042/FIRMWARE/kiosk_fw_3.2.cau");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copied.toPath()));
        assertEquals(copy.getString(R.string.file_imported), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isFinishing());
    }
}
