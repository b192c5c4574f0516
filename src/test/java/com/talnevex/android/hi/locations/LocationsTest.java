/*
 * Walks the location screens end to end under Robolectric and reads the database back through the
 * Provider Uris. Each test starts with a fresh temporary storage tree given to DocumentManager,
 * Bluetooth on and LocationListActivity set up. The open helper chains screens: it takes the
 * intent the previous screen started, pauses that screen and builds the next from it, so a test
 * has to resume the earlier controller itself when it goes back. Dialog buttons are pressed
 * through Host.press, and discovery and bond changes arrive as broadcasts.
 */
package com.talnevex.android.hi.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.LocationDetailActivity;
import com.talnevex.android.hi.LocationListActivity;
import com.talnevex.android.hi.MacroFunctionsActivity;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.ScanDeviceActivity;
import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.util.DocumentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The storage tree's Uri; the export test searches it for the exported file.
     */
    private Uri tree;
    private ActivityController<LocationListActivity> list;

    @Before
    public void start() throws Exception {
        // Loaders then query on the main thread, so their results are in after Host.idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth has to be on for the assign button to start discovery in ScanDeviceActivity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        tree = Host.storageFolder(temp.newFolder("storage"));
        DocumentManager.getInstance().initialize(context, tree);
        list = Robolectric.buildActivity(LocationListActivity.class).setup();
        Host.idle();
    }

    @After
    public void reset() {
        Host.reset();
    }

    /**
     * Rows are either Machine or LocationRecord; any other item type would fail the cast.
     */
    private List<String> shown(Activity activity, int listId) {
        ListView view = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            names.add(item instanceof Machine ? ((Machine) item).getName() : ((LocationRecord) item).folderName);
        }
        return names;
    }

    /** Long-presses a row of the list with id list_locations and presses Delete. */
    private void longPressDelete(Activity activity, int position) {
        ListView view = activity.findViewById(R.id.list_locations);
        // The listener is called directly with a null view, since only the position matters; the
        // negative button is Delete.
        view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        Host.press(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Opens the screen that {@code from} started, with {@code from} paused behind it. */
    private <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // Fails at once if the previous screen started a different activity than expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        from.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        Host.idle();
        return screen;
    }

    private ActivityController<LocationDetailActivity> openLocation(int position) {
        ((ListView) list.get().findViewById(R.id.list_locations)).performItemClick(null, position, position);
        return open(list, LocationDetailActivity.class);
    }

    /**
     * The new location is left unsaved on an open detail screen, so callers can save it or press
     * other buttons first.
     */
    private ActivityController<LocationDetailActivity> newLocation(String name) {
        list.get().findViewById(R.id.btn_new_location).performClick();
        ActivityController<LocationDetailActivity> detail = open(list, LocationDetailActivity.class);
        ((EditText) detail.get().findViewById(R.id.edt_name_location)).setText(name);
        return detail;
    }

    /** Saves a new location by that name and goes back to the list; gives the toast shown. */
    private String addLocation(String name) {
        newLocation(name).get().findViewById(R.id.btn_save).performClick();
        list.resume();
        Host.idle();
        // The latest toast is returned, so a save that showed no toast would give the text of an
        // earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A kit in range, as discovery reports it. */
    private void found(String name, String address) {
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The found kit's name is what the scan list shows, and the tests pick rows by it.
        shadowOf(kit).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        Host.idle();
    }

    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // try-with-resources closes the cursor after counting its rows.
            return c.getCount();
        }
    }

    @Test
    public void locationsAreAddedListedAndChangedAndAUsedOrEmptyNameIsRefused() {
        assertEquals(context.getString(R.string.location_save_success), addLocation("Bar Roma"));
        addLocation("Abc Vending");
        // The list is sorted by name, so Abc Vending comes first and Bar Roma is at position 1.
        assertEquals(List.of("Abc Vending", "Bar Roma"), shown(list.get(), R.id.list_locations));

        ActivityController<LocationDetailActivity> detail = openLocation(1);
        EditText name = detail.get().findViewById(R.id.edt_name_location);
        assertEquals("Bar Roma", name.getText().toString());
        // The form is edited only after the edit menu item is chosen.
        shadowOf(detail.get()).clickMenuItem(R.id.action_edit_location);
        name.setText("Bar Milano");
        detail.get().findViewById(R.id.btn_save).performClick();
        assertTrue(detail.get().isFinishing());
        list.resume();
        Host.idle();
        assertEquals(List.of("Abc Vending", "Bar Milano"), shown(list.get(), R.id.list_locations));

        // A duplicate name and an empty name are both refused, and the database still holds two
        // rows.
        assertEquals(context.getString(R.string.dialog_location_name_error), addLocation("Bar Milano"));
        assertEquals(context.getString(R.string.dialog_location_name_missing_name), addLocation(""));
        assertEquals(2, count(Provider.LOCATION_URI));
    }

    @Test
    public void textTypedInTheFormOutlivesARotation() {
        addLocation("Bar Roma");
        ActivityController<LocationDetailActivity> detail = openLocation(0);
        shadowOf(detail.get()).clickMenuItem(R.id.action_edit_location);
        ((EditText) detail.get().findViewById(R.id.edt_name_location)).setText("Bar Milano");
        // recreate destroys and rebuilds the activity; the typed name must survive through its
        // saved state.
        detail.recreate();
        Host.idle();
        assertEquals("Bar Milano", ((EditText) detail.get().findViewById(R.id.edt_name_location)).getText().toString());
    }

    @Test
    public void twoDiscoveredKitsAreAssignedToALocationAndOneIsDeletedByLongPress() {
        addLocation("Bar Roma");
        ActivityController<LocationDetailActivity> detail = openLocation(0);
        // Each pass opens a new scan, reports both kits and picks the one named kit, whichever row
        // it lands on.
        for (String kit : new String[]{"PM0001", "PE0002"}) {
            detail.get().findViewById(R.id.btn_assign_kit_bluered).performClick();
            ActivityController<ScanDeviceActivity> scan = open(detail, ScanDeviceActivity.class);
            assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
            found("PM0001", "00:11:22:33:44:01");
            found("PE0002", "00:11:22:33:44:02");
            int row = shown(scan.get(), R.id.list_devices).indexOf(kit);
            ((ListView) scan.get().findViewById(R.id.list_devices)).performItemClick(null, row, row);
            assertTrue(scan.get().isFinishing());
            scan.pause();
            detail.resume();
            Host.idle();
        }
        // The detail screen lists the machines by name, so PE0002 comes before PM0001.
        assertEquals(List.of("PE0002", "PM0001"), shown(detail.get(), R.id.list_locations));

        longPressDelete(detail.get(), 0);
        assertEquals(List.of("PM0001"), shown(detail.get(), R.id.list_locations));
    }

    @Test
    public void aLocationDeletedFromTheListTakesItsMachines() {
        addLocation("Bar Roma");
        addLocation("Cafe Nord");
        ListView locations = list.get().findViewById(R.id.list_locations);
        // The location is made current before the machine is saved, and locationFolder ties the
        // machine to it.
        LocationRepository.getInstance().setLocation((LocationRecord) locations.getAdapter().getItem(0));
        Machine kit = new Machine("PM0001", "00:11:22:33:44:01");
        kit.locationFolder = "Bar Roma";
        LocationRepository.getInstance().saveMachine(kit, context);

        // Deleting Bar Roma must also delete its machine, which leaves no machine rows.
        longPressDelete(list.get(), 0);
        assertEquals(List.of("Cafe Nord"), shown(list.get(), R.id.list_locations));
        assertEquals(0, count(Provider.MACHINE_URI));
    }

    @Test
    public void anExportedDatabaseComesBackOnImport() {
        addLocation("Bar Roma");
        shadowOf(list.get()).clickMenuItem(R.id.action_import_export_db);
        // The negative button exports, writing a .dbl file into the storage tree; if several
        // exist, the last one listed is kept.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        DocumentFile exported = null;
        for (DocumentFile file : DocumentFile.fromTreeUri(context, tree).listFiles()) {
            if (file.getName().endsWith(".dbl")) exported = file;
        }

        // Added after the export, so a correct import has to remove it again.
        addLocation("Cafe Nord");
        shadowOf(list.get()).clickMenuItem(R.id.action_import_export_db);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The positive button asks for the file to import through ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult picker = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(list.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(exported.getUri()));
        // Confirming the import replaces the database with the exported one.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.db_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Bar Roma"), shown(list.get(), R.id.list_locations));
    }

    @Test
    public void aNewLocationSavedBeforeTheKitSearchSavesAgainUnderItsOwnName() {
        ActivityController<LocationDetailActivity> detail = newLocation("Bar Roma");
        detail.get().findViewById(R.id.btn_assign_kit_bluered).performClick();
        // Positive saves the new location before the kit search starts. The scan is then left
        // without choosing a kit.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        open(detail, ScanDeviceActivity.class).pause();
        detail.resume();

        ((EditText) detail.get().findViewById(R.id.edt_notes)).setText("back door");
        // Saving again under the same name must update the one row rather than refuse the name as
        // taken or add a second row.
        detail.get().findViewById(R.id.btn_save).performClick();
        assertEquals(context.getString(R.string.location_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(Provider.LOCATION_URI));
    }
    @Test
    public void aKitWhoseBondFailsOpensTheMachineScreensOfflineWithThatKit() {
        addLocation("Bar Roma");
        ActivityController<LocationDetailActivity> detail = openLocation(0);
        Machine kit = new Machine("PM0001", "00:11:22:33:44:01");
        kit.locationFolder = "Bar Roma";
        // The machine is saved and the repository marked active before the tap, so the test can
        // check that it becomes inactive.
        LocationRepository.getInstance().saveMachine(kit, context);
        LocationRepository.getInstance().setActive(true);
        Host.idle();

        ((ListView) detail.get().findViewById(R.id.list_locations)).performItemClick(null, 0, 0);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(kit.getAddress());
        // The broadcast carries only the device, with no bond-state extra. The detail screen
        // reacts by opening the menu offline.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        Intent next = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(MacroFunctionsActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes a missing extra fail the check, so start_log must be present
        // and false.
        assertFalse(next.getBooleanExtra("start_log", true));
        assertEquals("PM0001", LocationRepository.getInstance().getMachine().getName());
        // The chosen kit stays the current machine, but the repository is no longer active.
        assertFalse(LocationRepository.getInstance().isActive());
    }
}
