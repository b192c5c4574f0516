/*
 * Drives FunctionDetailsActivity under Robolectric against a StandInKit reached through the
 * KitRadio shadow, and checks the files that data read from the kit becomes under the machine's
 * folder in a temporary storage tree. Before each test, connectTheMachine sets an administrator
 * profile, saves a location and its machine, puts the kit in range and connects; reset takes the
 * kit away again. The open helper sets the menu group and function in MenuBuilder before it builds
 * the activity, so that selection must come before setup. The read helper then clicks the action
 * button, confirms the dialog and polls the file list until the new file shows up.
 */
package com.talnevex.android.hi.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.device.bluetooth.connection.ConnectionManager;
import com.google.zxing.client.android.CaptureActivity;
import com.talnevex.android.hi.FunctionDetailsActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.StatisticsActivity;
import com.talnevex.android.hi.dialog.ConfigurationDialog;
import com.talnevex.android.hi.kit.KitRadio;
import com.talnevex.android.hi.locations.LocationRecord;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.util.AppPreferences;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.model.Label;
import de.greenrobot.event.EventBus;
import host.kit.StandInKit;

/**
 * The machine's functions as a user runs them, against the stand-in kit of the machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KitRadio.class, CameraFrames.class})
public class FunctionDetailsTest {

    // The Machine saved in connectTheMachine and KitRadio.put both use this address, and they must
    // match, or the socket the app opens finds no kit and is closed.
    private static final String ADDRESS = "00:11:22:33:44:55";
    // The kit serves this text as its file 0xCA; the audit tests expect it back unchanged, with
    // one extra line appended.
    private static final String AUDIT = "DXS*HIPM123X45*VA*V0/6*1\r\nID1*4242\r\nDXE*1*1";
    // The first argument is the prefix the tests expect on every file name, as in HIPM123X45_
    // followed by digits and an extension.
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    // Each test gets a fresh folder, so a file list is empty until a read adds a file, and item 0
    // is always the file just read.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    // The repository stores the machine PE0042 of location Bar Roma under storage at Locations/Bar
    // Roma/PE0042, and each function writes its own subfolder inside it.
    private File machineFolder;
    private File storage;

    /** An administrator's profile, a location with the machine, and its kit connected. */
    @Before
    public void connectTheMachine() throws Exception {
        // Location permission lets the GPS line be written, and camera permission lets
        // CaptureActivity run in the barcode test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        prefs.setRole((byte) 0xAA);
        prefs.setAPassword("12345678");
        prefs.setATerminalNumber("001");
        prefs.setAOperatorName("MARIO");
        // The kit's password for role 0xAA is the number 12345678, which matches the profile's
        // text password; with a mismatch the login is refused, as KitConnectionTest shows.
        kit.setPassword((byte) 0xAA, 12345678);
        storage = temp.newFolder("storage");
        // Set up before the location is saved, so the location and machine folders are created
        // inside this temporary tree.
        DocumentManager.getInstance().initialize(app, Host.storageFolder(storage));
        LocationRecord bar = new LocationRecord();
        bar.folderName = "Bar Roma";
        // A chained assignment that leaves none of the five text fields null when the record is
        // saved.
        bar.address = bar.cap = bar.department = bar.notes = bar.province = "";
        LocationRepository.getInstance().saveLocation(app, true, bar);
        Machine machine = new Machine("PE0042", ADDRESS);
        // Must equal bar.folderName, or the machine would not belong to the saved location.
        machine.locationFolder = "Bar Roma";
        LocationRepository.getInstance().saveMachine(machine, app);
        machineFolder = new File(storage, "Locations/Bar Roma/PE0042");
        // The kit must be in range before connect; otherwise KitRadio closes the socket and the
        // connection fails.
        KitRadio.put(ADDRESS, kit);
        ConnectionManager.getInstance().connect(machine);
        // Connecting completes asynchronously, so the tests only start once the repository reports
        // the session as active.
        Host.await(() -> LocationRepository.getInstance().isActive());
    }

    @After
    public void reset() {
        // Suspends the link, sends every kit away and resets the host state, so the next test
        // begins unconnected.
        KitRadio.clear();
    }

    /** Opens a function of a group of the machine's menu, as the grids do. */
    private ActivityController<FunctionDetailsActivity> open(int group, int function) {
        // The negative ints keep their value as bytes, so -15 stays -15. Group and function pick
        // the screen's behaviour: -15/-79 reads the audit, and 0/-29 imports a configuration.
        MenuBuilder.getInstance().setCurrentItem((byte) group);
        MenuBuilder.getInstance().setSelectedItem((byte) function);
        // setup runs create, start and resume; the idle that follows runs the work those steps
        // post.
        ActivityController<FunctionDetailsActivity> screen = Robolectric.buildActivity(FunctionDetailsActivity.class).setup();
        Host.idle();
        return screen;
    }

    private static ListView files(Activity screen) {
        return screen.findViewById(R.id.listView);
    }

    /** The action button, OK on its dialog, then the kit's data until it lands in the list. */
    private File read(Activity screen, String subfolder) throws InterruptedException {
        // The file comes from the kit on another thread, so the list is polled rather than read at
        // once, and the returned path joins the machine folder, the subfolder and the name shown
        // in row 0.
        screen.findViewById(R.id.btn_action).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> files(screen).getCount() > 0);
        return new File(machineFolder, subfolder + "/" + files(screen).getAdapter().getItem(0));
    }

    @Test
    public void anAuditLandsInTheMachinesFolderWithItsGpsLineAndOpensInTheStatistics() throws Exception {
        // Only the kit's file 0xCA is set, and it is the file this audit function reads.
        kit.putFile(0xCA, AUDIT.getBytes());
        prefs.setIncludeGps(true);
        // GPS inclusion and location updates must both be on before the fix is simulated, or the
        // line it produces would be missing.
        MainApp.getInstance().enableLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Opened only after the fix exists, so the audit read afterwards can carry it.
        FunctionDetailsActivity screen = open(-15, -79).get();

        File audit = read(screen, "EVA_DTS_Hi!");
        // The name is the kit's serial, an underscore, fourteen digits and .caa; the name itself
        // is the failure message.
        assertTrue(audit.getName(), audit.getName().matches("HIPM123X45_\\d{14}\\.caa"));
        // The expected content is AUDIT, then CRLF, then a line with the fix to six decimals (41.9
        // becomes 41.900000 and 12.5 becomes 12.500000), then a closing CRLF.
        assertEquals(AUDIT + "\r\nXZ2*41.900000*12.500000\r\n", new String(Files.readAllBytes(audit.toPath())));

        // A tap on the file starts StatisticsActivity with a data Uri that ends in the file's
        // name.
        files(screen).performItemClick(null, 0, 0);
        Intent statistics = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertTrue(statistics.getData().toString().endsWith(audit.getName()));
    }

    @Test
    public void transactionsTheDaAuditAndTheBridgeDataLandInTheMachinesFolders() throws Exception {
        // Each function reads its own file code: 0xCB, 0xDA and 0xBA.
        kit.putFile(0xCB, "MAXIBOX".getBytes());
        kit.putFile(0xDA, "DA AUDIT".getBytes());
        kit.putFile(0xBA, "BRIDGE".getBytes());
        // Group -15, function -76 stores the 0xCB data as a .cam file in MAXIBOX; the next two
        // store theirs as .daa and .bra in EVA_DTS_Hi!.
        assertLands(-15, -76, "MAXIBOX", "cam", "MAXIBOX");
        assertLands(-16, -63, "EVA_DTS_Hi!", "daa", "DA AUDIT");
        assertLands(0, -14, "EVA_DTS_Hi!", "bra", "BRIDGE");
    }

    private void assertLands(int group, int function, String folder, String extension, String data) throws Exception {
        // No GPS or barcode setting is on here, so the stored file must equal the kit's data byte
        // for byte.
        File file = read(open(group, function).get(), folder);
        assertTrue(file.getName(), file.getName().matches("HIPM123X45_\\d{14}\\." + extension));
        assertEquals(data, new String(Files.readAllBytes(file.toPath())));
        // OK on the finished progress ends the session.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void theConfigurationIsReadIntoAFileAndWrittenBackUntilTheKitRefusesAWrite() throws Exception {
        // Two sections are loaded into the kit; the export later checks that section 1 was
        // rewritten.
        kit.putSection(1, "RP*00010*0*5*Price*0*0*99*c\r\nRM*00020*Options\r\nFW*HIPE123X45\r\n");
        kit.putSection(20, "RP*00021*0*1*Sound*2*Off*On\r\n");
        // Unlike read, importing needs only the action button and has no dialog to confirm.
        FunctionDetailsActivity importing = open(0, -29).get();
        importing.findViewById(R.id.btn_action).performClick();
        Host.await(() -> files(importing).getCount() > 0);
        String name = (String) files(importing).getAdapter().getItem(0);
        // Imported configurations go to BreasyConfig/Exe under storage rather than the machine
        // folder; Exe is the folder that LocationRepositoryTest shows for a PE kit.
        File read = new File(storage, "BreasyConfig/Exe/" + name);
        // The file starts with a ROOT line, and each line is prefixed with its section number. The
        // section 20 line follows the RM*00020 menu line of section 1, the FW line comes last, and
        // the file ends with its own name in angle brackets.
        assertEquals("RM*000001*ROOT\r\n1 RP*00010*0*5*Price*0*0*99*c\r\n1 RM*00020*Options\r\n"
                + "20 RP*00021*0*1*Sound*2*Off*On\r\n1 FW*HIPE123X45\r\n<" + name + ">",
                new String(Files.readAllBytes(read.toPath())));

        // The file edited: the price changed and a parameter this kit lacks.
        File edited = new File(read.getParentFile(), "Hi!_EXE_edited.bco");
        // The price field goes from 5 to 7, and a Cups parameter is added before the FW line.
        Files.write(edited.toPath(), new String(Files.readAllBytes(read.toPath())).replace("*5*Price", "*7*Price")
                .replace("1 FW", "1 RP*00011*0*3*Cups*0*0*9*n\r\n1 FW").getBytes());
        FunctionDetailsActivity exporting = open(0, -28).get();
        // The edited file is listed first, so the tap on row 0 picks it rather than the imported
        // file.
        assertEquals(edited.getName(), files(exporting).getAdapter().getItem(0));
        files(exporting).performItemClick(null, 0, 0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The machine lacks Cups: asked first, then the changes go out one by one.
        Host.await(() -> exporting.getSupportFragmentManager().findFragmentByTag("progress_dialog") instanceof ConfigurationDialog);
        // Confirming the ConfigurationDialog goes on despite the parameter the kit lacks.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The price write has reached the kit once section 1 holds the new value.
        Host.await(() -> kit.section(1).contains("RP*00010*0*7*Price"));
        // The kit's password is changed mid-export, so its next write is refused and the
        // rejected_01_zip message appears.
        kit.setPassword((byte) 0xAA, 0);
        // message gives an empty string until such a dialog shows, so the wait keeps polling
        // instead of failing on null.
        Host.await(() -> message().equals(exporting.getString(R.string.rejected_01_zip)));
        assertEquals(exporting.getString(R.string.rejected_01_zip), message());
    }

    @Test
    public void aLabelRenamesTheCloseButtonOfTheDialogOnTop() {
        // No file is set on the kit here; the test only needs the dialog that the action button
        // opens.
        FunctionDetailsActivity screen = open(-15, -79).get();
        screen.findViewById(R.id.btn_action).performClick();
        Host.idle();
        // A Label posted on the default EventBus renames the negative button of the latest dialog
        // to its text.
        EventBus.getDefault().post(new Label("Stop"));
        assertEquals("Stop", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    private static String message() {
        // Only the most recent dialog counts. It gives an empty string when that dialog is not an
        // AlertDialog, has been dismissed or has no message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                ? shadowOf((AlertDialog) dialog).getMessage().toString() : "";
    }

    @Test
    public void aScannedBarcodeGoesIntoTheNextAudit() throws Exception {
        kit.putFile(0xCA, AUDIT.getBytes());
        // CameraFrames must be installed before opening, because function -62 starts the scan
        // while it opens.
        prefs.setIncludeBarcode(true);
        CameraFrames.install();
        ActivityController<FunctionDetailsActivity> function = open(-15, -62);
        FunctionDetailsActivity screen = function.get();
        // The screen started the scan for a result; the same intent builds CaptureActivity and
        // later receives the result.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Pausing the function screen leaves it behind the camera, as it would be on a device.
        function.pause();
        ActivityController<CaptureActivity> camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        // The frames need a surface on the capture window before a barcode can be shown to it.
        CameraFrames.createSurface(camera.get().getWindow().getDecorView());
        CameraFrames.show("MACHINE-0042");
        Host.idle();
        // CaptureActivity finishes once it has decoded MACHINE-0042.
        assertTrue(camera.get().isFinishing());
        // The capture's result code and intent are handed back before the resume, so the screen
        // sees the scanned text when it resumes and then reads the audit.
        shadowOf(screen).receiveResult(scan, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        function.resume();

        Host.await(() -> files(screen).getCount() > 0);
        File audit = new File(machineFolder, "EVA_DTS_Hi!/" + files(screen).getAdapter().getItem(0));
        // The content is AUDIT followed by a line holding the scanned text, and there is no GPS
        // line because that setting is off here.
        assertEquals(AUDIT + "\r\nXZ1*MACHINE-0042\r\n", new String(Files.readAllBytes(audit.toPath())));
    }
}
