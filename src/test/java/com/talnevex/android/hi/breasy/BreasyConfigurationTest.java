/*
 * Exercises the Breasy configuration screen end to end against a `StandInKit` reached through the
 * `KitRadio` shadow. A configuration is read from the kit into a .bco file, renamed, edited
 * offline in `CashlessMenuActivity`, and then written back to the kit. `connect` prepares the
 * storage folder, the connected kit and unlocked menus before each test. The `open` helper moves
 * between function lists by going back to the grid and tapping an entry by its code.
 * `configurations` shows what actually lies on disk after each step.
 */
package com.talnevex.android.hi.breasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevex.android.hi.CashlessMenuActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.breasyconfiguration.BreasyConfigurationActivity;
import com.talnevex.android.hi.kit.KitRadio;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.MenuVisibility;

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

import java.io.File;
import java.nio.file.Files;

import host.kit.StandInKit;

/**
 * The Breasy configuration: import from the stand-in kit, offline edit, export back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class)
public class BreasyConfigurationTest {

    /**
     * The application context, which `DocumentManager` is initialized with before the activity is
     * built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The kit the tests talk to. The same instance is checked afterwards through `section(10)` to
     * see what was written to it.
     */
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Root of the temporary storage tree. .bco files are expected under `BreasyConfig/Mdb` inside
     * it.
     */
    private File storage;

    @Before
    public void connect() throws Exception {
        storage = temp.newFolder("storage");
        DocumentManager.getInstance().initialize(app, Host.storageFolder(storage));
        // Reuses the section-menu setup: the administrator profile, the kit with its price
        // sections, and a connection that is awaited until active.
        SectionMenuTest.connect(kit);
        // Unlocks the menus before any screen is built, so the grid the test searches holds every
        // function entry.
        MenuVisibility.getInstance().setUnlocked(true);
    }

    @After
    public void reset() {
        // Removes the kit registered with `KitRadio`, so no connection target carries into the
        // next test.
        KitRadio.clear();
    }

    private static void click(AdapterView<?> list, int position) {
        // Builds the row's view from the adapter and clicks it, passing the position as the id as
        // well. The idle run afterwards lets the click's posted work finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /** Taps the grid entry of the function code and returns the file list it shows. */
    private static ListView open(BreasyConfigurationActivity screen, int code) {
        // Goes back first, so that whichever file list is showing gives way to the function grid
        // before it is searched.
        screen.onBackPressed();
        Host.idle();
        GridView grid = screen.findViewById(R.id.function_breasy_configuration_menu_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks every entry whose code matches, not just the first. The list returned is
            // whatever `R.id.listView` shows afterwards.
            if (((MenuEntry) grid.getAdapter().getItem(i)).getCode() == code) {
                click(grid, i);
            }
        }
        return screen.findViewById(R.id.listView);
    }

    private File[] configurations() {
        File[] files = new File(storage, "BreasyConfig/Mdb").listFiles();
        // `listFiles` returns null while the folder does not exist yet, so that case counts as no
        // files.
        return files == null ? new File[0] : files;
    }

    /** Taps a row of the section editor, waiting for it to come in. */
    private static void tap(CashlessMenuActivity editor, String title) throws InterruptedException {
        ListView list = editor.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Stops after the first row whose title matches. If no row matches, nothing is clicked
            // and the method returns quietly.
            if (((TextView) row.findViewById(R.id.element_title)).getText().toString().equals(title)) {
                click(list, i);
                return;
            }
        }
    }

    /** The first line of the dialog on top (the check summary's outcome). */
    private static String summary() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, or when the latest dialog has no description line.
        TextView line = dialog == null ? null : dialog.findViewById(R.id.dialog_bc_description);
        return line == null ? null : line.getText().toString();
    }

    @Test
    public void aConfigurationIsImportedEditedOfflineAndExported() throws Exception {
        BreasyConfigurationActivity screen = Robolectric.buildActivity(BreasyConfigurationActivity.class).setup().get();

        // The entry with code -29 lists imported files. Its action button reads the configuration
        // from the kit, and the test waits until one file is listed.
        ListView imported = open(screen, -29);
        screen.findViewById(R.id.btn_action).performClick();
        Host.await(() -> imported.getAdapter().getCount() == 1);
        assertEquals(1, configurations().length);
        String name = configurations()[0].getName();
        // Matches "Hi!_MDB_", eight digits, an underscore, six digits and ".bco", for example
        // "Hi!_MDB_12345678_123456.bco".
        assertTrue(name, name.matches("Hi!_MDB_\\d{8}_\\d{6}\\.bco"));

        // Renamed in the Edit list, the file stays in its folder with its name as the last line.
        Host.pick(open(screen, -30), R.id.action_rename);
        Host.field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("NUOVA");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, configurations().length);
        assertEquals("Hi!_MDB_NUOVA.bco", configurations()[0].getName());
        assertTrue(new String(Files.readAllBytes(configurations()[0].toPath())).endsWith("\r\n<Hi!_MDB_NUOVA.bco>"));

        // Opening the first file starts the section editor. The test builds that editor from the
        // started intent, so it gets the same extras.
        click(open(screen, -30), 0);
        CashlessMenuActivity editor = Robolectric.buildActivity(CashlessMenuActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        tap(editor, "Prices");
        tap(editor, "Price 2");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_value)).setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(editor.isFinishing());
        // Saving the edit does not reach the kit: Price 2 there is still 200 and only the file
        // changes. The file count also stays at one.
        assertTrue(kit.section(10).contains("RP*000012*0*200*"));
        assertEquals(1, configurations().length);

        // The entry with code -28 sends the file to the kit. The test waits for the summary dialog
        // to report success.
        click(open(screen, -28), 0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> screen.getString(R.string.dialog_bc_export_success).equals(summary()));
        assertEquals(screen.getString(R.string.dialog_bc_export_success), summary());
        assertTrue(kit.section(10).contains("RP*000011*0*150*Price 1"));
        // After export, the kit holds the edited 250 for Price 2 and the unchanged 150 for Price
        // 1, each with its title.
        assertTrue(kit.section(10).contains("RP*000012*0*250*Price 2"));
    }

    @Test
    public void aFileWithoutADotInItsNameIsDeleted() throws Exception {
        // A file named just "bco", with no extension dot, must still be listed and deleted. The
        // confirm message shows it by that bare name.
        File plain = new File(storage, "BreasyConfig/Mdb/bco");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), "RM*000001*ROOT\r\n".getBytes());
        BreasyConfigurationActivity screen = Robolectric.buildActivity(BreasyConfigurationActivity.class).setup().get();

        Host.pick(open(screen, -30), R.id.action_delete);
        assertEquals(screen.getString(R.string.file_delete_message, "bco"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(plain.exists());
    }
}
