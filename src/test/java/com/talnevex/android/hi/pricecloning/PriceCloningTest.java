/*
 * Drives PriceCloningActivity end to end under Robolectric, with KitRadio as a shadow so that a
 * StandInMachine registered for one address answers the session. Each test builds the machine with
 * machine(), may drop a price file with pricesFile(), opens Import or Export with open(), then
 * clicks list items, long-press menu actions and dialog buttons. The asserts read back the files
 * written under the temporary storage, the machine's prices and the latest dialog's title and
 * message. Static helpers find the file list and the latest dialog so that polling conditions can
 * be written as one-line lambdas.
 */
package com.talnevex.android.hi.pricecloning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.talnevex.android.hi.GridFunctionsActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.kit.KitRadio;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.menu.MenuBuilder;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.MenuVisibility;
import com.talnevex.android.hi.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.comm.session.CardSession;
import app.comm.session.Listener;

import host.machine.StandInMachine;

/**
 * The price-cloning jobs, against the stand-in machine answering DDCMP on the far end of the
 * Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class)
public class PriceCloningTest {

    private static final String ADDRESS = "00:11:22:33:44:66";
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Price files go under Prices/Mdb in this folder, and the short log under a HiManager folder
     * beside it, in its parent.
     */
    private File storage;

    /** What the kit link leaves behind: an MDB machine chosen, its kit logged in, the menus unlocked. */
    @Before
    public void machineOfAnActiveLocation() throws IOException {
        storage = temp.newFolder("storage");
        // Document storage is initialised before any price file is read or written, since every
        // later step depends on it.
        DocumentManager.getInstance().initialize(app, Host.storageFolder(storage));
        new AppPreferences(app).setRole((byte) 0xAA);
        // These codes equal the ones machine() passes to StandInMachine, so the session
        // authenticates; the wrong-code test overrides only the pass code to make them differ.
        new SettingsStore(app).setSecurityCode(1234);
        new SettingsStore(app).setPassCode(5678);
        LocationRepository.getInstance().setMachine(new Machine("PM018", ADDRESS));
        LocationRepository.getInstance().setActive(true);
        MenuVisibility.getInstance().setUnlocked(true);
    }

    @After
    public void reset() {
        // KitRadio's registry is reached through static calls, so it is cleared after each test to
        // keep one test's machine out of the next.
        KitRadio.clear();
    }

    /**
     * Selections 10 and 11 get names and a cash price (list 0) and a card price (list 1) each;
     * setPrice takes list, selection and price in that order, which price(list, selection) reads
     * back in the tests.
     */
    private static StandInMachine machine(String serial) {
        StandInMachine machine = new StandInMachine(serial, 1234, 5678);
        machine.setLinked(10, 150, "COFFEE");
        machine.setLinked(11, 120, "TEA");
        machine.setPrice(0, 10, 150);
        machine.setPrice(1, 10, 140);
        machine.setPrice(0, 11, 120);
        machine.setPrice(1, 11, 110);
        KitRadio.putMachine(ADDRESS, machine);
        return machine;
    }

    /** A price file as an import of this model writes it: cash and card price of selections 10 and 11. */
    private void pricesFile(String name, int cash10, int card10, int cash11, int card11) throws IOException {
        // This is the folder the import saves into, so Export and Check list the file from here.
        File folder = new File(storage, "Prices/Mdb");
        folder.mkdirs();
        // The PC1 lines hold each selection's cash price and name, the LC1 lines list, selection
        // and price, and the file ends with its own name in angle brackets, matching what the
        // import test expects.
        Files.write(new File(folder, name).toPath(), ("DXS*STANDIN001*VA*V1/1*1\r\nST*001*0001\r\n"
                + "PC1*10*" + cash10 + "*COFFEE  \r\nPC1*11*" + cash11 + "*TEA     \r\n"
                + "LC1*0*10*" + cash10 + "\r\nLC1*1*10*" + card10 + "\r\nLC1*0*11*" + cash11 + "\r\nLC1*1*11*" + card11 + "\r\n"
                + "G85*0000\r\nSE*7*0001\r\nDXE*1*1\r\n<" + name + ">").getBytes());
    }

    /** Opens price cloning, taps Import (0) or Export (1) and waits for the DDCMP link. */
    private static View open(int position) throws InterruptedException {
        // setup() runs the activity through create, start and resume, so the grid has an adapter
        // before the click.
        PriceCloningActivity activity = Robolectric.buildActivity(PriceCloningActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.function_price_menu_grid);
        // performItemClick needs a view, so the adapter's own view for that position is built and
        // passed, with the position also given as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Host.wait(Duration.ofSeconds(1));
        Host.await(() -> PriceCloningManager.getInstance().isConnected());
        // Pending main-looper work is run after the connection is up, so the screen returned
        // already reflects the connected state.
        Host.idle();
        return activity.getWindow().getDecorView();
    }

    private static ListView files(View screen) {
        return screen.findViewById(R.id.listView);
    }

    private static String dialogTitle() {
        // Null when no dialog has been shown yet, which lets callers poll with
        // expected.equals(dialogTitle()) without a null check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String dialogMessage() {
        // Casts the latest dialog to AlertDialog, so call it only after a title check has found
        // the expected dialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Waits for the sessions the machine has to end, then lets the time of the delayed read-back pass. */
    private static void afterWrite(StandInMachine machine, int sessions) throws InterruptedException {
        // The export test passes 2, one session for the write and one for the read-back, so the
        // wait ends only after both have closed.
        Host.await(() -> machine.sessions() == sessions);
        // Short real sleeps alternate with idle so that work finished on other threads can post to
        // the main looper and run before clock time is moved on.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        Host.wait(Duration.ofSeconds(6));
    }

    @Test
    public void importSavesTheMachinesPricesInThePricesFolderOfItsModel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        machine("HIPM018X02");
        View screen = open(0);
        ((CheckBox) screen.findViewById(R.id.cb_selection_names)).setChecked(true);
        // Import needs no file picked; the file list gaining its first entry marks the save as
        // done.
        screen.findViewById(R.id.btn_action).performClick();
        Host.await(() -> files(screen).getCount() == 1);

        File[] saved = new File(storage, "Prices/Mdb").listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // The date and time parts change with every run, so only their shape is checked: MDB
        // prefix, eight and six digits, the fixed L2_NS suffix and the .pcl extension.
        assertTrue(name, name.matches("Hi!_MDB_\\d{8}_\\d{6}_L2_NS\\.pcl"));
        // The saved text carries exactly the names and prices set in machine(); for example
        // LC1*1*10*140 is the card price of selection 10.
        assertEquals("DXS*STANDIN001*VA*V1/1*1\r\nST*001*0001\r\nPC1*10*150*COFFEE  \r\nPC1*11*120*TEA     \r\n"
                        + "LC1*0*10*150\r\nLC1*1*10*140\r\nLC1*0*11*120\r\nLC1*1*11*110\r\n"
                        + "G85*0000\r\nSE*7*0001\r\nDXE*1*1\r\n<" + name + ">",
                new String(Files.readAllBytes(saved[0].toPath())));
        // The session's short log is saved in the app's folder when the read completes.
        String log = new String(Files.readAllBytes(new File(storage.getParentFile(), "HiManager/ShortLog.txt").toPath()));
        // Only the first lines and one completion line are checked, so other lines in between do
        // not fail the test.
        assertTrue(log, log.startsWith("Connecting\r\nConnected (success") && log.contains("Command completed (success"));

        // Back to the menu, then out: the kit link comes back with the session's menus still unlocked.
        Activity activity = (Activity) files(screen).getContext();
        activity.onBackPressed();
        activity.onBackPressed();
        // The disconnection is awaited before the finishing check, and a second of clock time
        // passes before the menus are inspected.
        Host.await(() -> !PriceCloningManager.getInstance().isConnected());
        Host.wait(Duration.ofSeconds(1));
        Host.await(activity::isFinishing);
        // The same item code ProgrammerTest taps in the macro menu before it opens
        // GridFunctionsActivity.
        MenuBuilder.getInstance().setCurrentItem((byte) -15);
        GridView grid = Robolectric.buildActivity(GridFunctionsActivity.class).setup().get().findViewById(R.id.function_grid);
        // Every entry must be visible, so a lock left behind by the session fails here with that
        // entry's title.
        for (int i = 0; i < grid.getCount(); i++) {
            MenuEntry item = (MenuEntry) grid.getAdapter().getItem(i);
            assertTrue(item.title, item.visible);
        }
    }

    /** Commands sent one after another all go out, in order, each with its own list and data. */
    @Test
    public void commandsSentTogetherEachGoOutWithTheirOwnListAndData() throws Exception {
        StandInMachine machine = machine("HIPM018X02");
        List<Integer> codes = new ArrayList<>();
        // The proxy records only onStatus calls, by their first argument; every other Listener
        // method returns null.
        CardSession session = CardSession.getInstance();
        session.setListener((Listener) Proxy.newProxyInstance(Listener.class.getClassLoader(), new Class<?>[]{Listener.class},
                (proxy, method, args) -> method.getName().equals("onStatus") ? codes.add((Integer) args[0]) : null));
        session.init(0, ADDRESS, app, true);
        // The two codes match the ones given to the StandInMachine, so the session logs in.
        session.setSettings((byte) 0, (byte) 1, 1234, 5678, false, true, false);
        session.start();
        // Four requests are queued back to back with no wait in between, the last two being data
        // for the same list.
        session.sendCommand((byte) 5);
        session.sendCommand(CardSession.listNumbers[1]);
        session.sendData(CardSession.listNumbers[3], "LC1*0*10*180\r\n".getBytes());
        session.sendData(CardSession.listNumbers[3], "LC1*0*11*130\r\n".getBytes());
        // Each request reports one status, so four codes mean all four have been handled.
        Host.await(() -> codes.size() == 4);

        // The first status differs from the three zeros that follow, and the codes arrive in the
        // order the requests were sent.
        assertEquals(List.of(114, 0, 0, 0), codes);
        // Both LC1 lines went to listNumbers[3]: selection 10 moved from 150 to 180 and selection
        // 11 from 120 to 130, so neither write replaced the other's data.
        assertEquals(180, machine.price(0, 10));
        assertEquals(130, machine.price(0, 11));
    }

    @Test
    public void exportWritesTheFileAndReadsItBack() throws Exception {
        StandInMachine machine = machine("HIPM018X02");
        // Every price in the file differs from the machine's (150/140 to 180/170, 120/110 to
        // 130/125), so the asserted values can only come from the write.
        pricesFile("Hi!_MDB_20240105_120000_L2_NS.pcl", 180, 170, 130, 125);
        View screen = open(1);
        ListView files = files(screen);
        // Clicking the only file asks for confirmation, and the positive button starts the write.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        afterWrite(machine, 2);
        // The check-completed title comes from reading the machine back after the write and
        // comparing it with the file.
        Host.await(() -> app.getString(R.string.pc_check_completed).equals(dialogTitle()));

        // pc_completed as the message means the read-back matched the file; card price 125 of
        // selection 11 confirms that list 1 was written too.
        assertEquals(app.getString(R.string.pc_completed), dialogMessage());
        assertEquals(180, machine.price(0, 10));
        assertEquals(125, machine.price(1, 11));
    }

    @Test
    public void aMachineWithFirmwareTooOldIsNotWritten() throws Exception {
        // PriceCloningManagerTest accepts HIPM017X02 and refuses HIPM016X49; this serial is
        // refused when the write is asked for.
        StandInMachine machine = machine("HIPM017X01");
        pricesFile("Hi!_MDB_20240105_120000_L2_NS.pcl", 180, 170, 130, 125);
        View screen = open(1);
        ListView files = files(screen);
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> app.getString(R.string.error).equals(dialogTitle()));

        assertEquals(app.getString(R.string.pc_not_supported), dialogMessage());
        // Selection 10 keeps the cash price 150 that machine() set, so nothing was written.
        assertEquals(150, machine.price(0, 10));
    }

    /** Long-presses the file and picks Check in its menu. */
    private static void check(View screen) throws InterruptedException {
        // The dialog shown before is kept so that the wait ignores an earlier check-completed
        // dialog, which matters for a second check in the same test.
        Dialog before = ShadowDialog.getLatestDialog();
        Host.pick(files(screen), R.id.action_check);
        Host.await(() -> ShadowDialog.getLatestDialog() != before && RuntimeEnvironment.getApplication()
                .getString(R.string.pc_check_completed).equals(dialogTitle()));
    }

    @Test
    public void checkTellsWhetherAFileHoldsTheMachinesPrices() throws Exception {
        StandInMachine machine = machine("HIPM018X02");
        // The file holds exactly the prices machine() set, so the first check matches.
        pricesFile("Hi!_MDB_20240105_120000_L2_NS.pcl", 150, 140, 120, 110);
        View screen = open(0);

        check(screen);
        assertEquals(app.getString(R.string.pc_completed), dialogMessage());
        Host.press(DialogInterface.BUTTON_NEGATIVE);

        // Lowering the card price of selection 11 from 110 to 100 makes the file differ from the
        // machine, so the second check reports pc_failed.
        machine.setPrice(1, 11, 100);
        check(screen);
        assertEquals(app.getString(R.string.pc_failed), dialogMessage());
    }

    @Test
    public void duplicateAsksForANameAndWritesACopyBesideTheFile() throws Exception {
        machine("HIPM018X02");
        pricesFile("Hi!_MDB_20240105_120000_L2_NS.pcl", 150, 140, 120, 110);
        View screen = open(0);
        Host.pick(files(screen), R.id.action_duplicate);
        EditText name = Host.field(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A name of spaces is refused with an error on the field and the dialog stays open, so the
        // same field takes the next name.
        name.setText(" ");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.file_error_empty_name), String.valueOf(name.getError()));

        // The .pcl extension is added to the typed name, as the copy read back below shows.
        name.setText("Hi!_MDB_COPY");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        File folder = new File(storage, "Prices/Mdb");
        assertArrayEquals(Files.readAllBytes(new File(folder, "Hi!_MDB_20240105_120000_L2_NS.pcl").toPath()),
                Files.readAllBytes(new File(folder, "Hi!_MDB_COPY.pcl").toPath()));
        // The list now shows both the original and the copy.
        assertEquals(2, files(screen).getAdapter().getCount());
    }

    @Test
    public void aWrongCodeInTheDdcmpSettingsFailsAuthentication() throws Exception {
        // Only the pass code differs from the one machine() gives the StandInMachine, and that
        // alone fails the login.
        new SettingsStore(app).setPassCode(9999);
        machine("HIPM018X02");
        View screen = open(0);
        screen.findViewById(R.id.btn_action).performClick();
        Host.await(() -> app.getString(R.string.auth_failed_title).equals(dialogTitle()));

        assertEquals(app.getString(R.string.auth_failed_message), dialogMessage());
        // No file is saved after a failed login.
        assertEquals(0, files(screen).getCount());
    }
}
