/*
 * Exercises ProgrammerActivity end to end under Robolectric, with KitRadio as a shadow so that a
 * StandInKit registered for one address plays the kit. open() connects through ConnectionManager
 * and reaches the programmer by tapping item codes in the macro menu and then the MiZiP grid, each
 * tap giving the intent for the next activity. Tests then read the display's text and its
 * underlined cursor position and press keypad buttons, checking which keys reached the kit.
 */
package com.talnevex.android.hi.programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.GridFunctionsActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.MacroFunctionsActivity;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.kit.KitRadio;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.nwprogrammer.activity.ProgrammerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import host.kit.StandInKit;

/**
 * The programmer's jobs: the machine's display and keypad over the kit link, against the
 * stand-in kit's programming menu. ProgrammerLink is instrumented so that its clock
 * (System.currentTimeMillis) is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class, instrumentedPackages = "app.protocol")
public class ProgrammerTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * JUnit builds a new test instance for every test, so each test starts with a fresh kit, fresh
     * display lines and no received keys.
     */
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");

    @After
    public void reset() {
        KitRadio.clear();
    }

    private static MenuEntry item(GridView grid, int position) {
        return (MenuEntry) grid.getAdapter().getItem(position);
    }

    /**
     * A linear scan with no end check, so a code absent from the grid ends in an exception from
     * the adapter instead of a not-found value.
     */
    private static int position(GridView grid, byte code) {
        int position = 0;
        while (!item(grid, position).matchesCode(code)) {
            position++;
        }
        return position;
    }

    /** Taps the item of that code once it shows, as the user does. */
    private static Intent tap(Activity screen, byte code) throws InterruptedException {
        GridView grid = screen.findViewById(R.id.function_grid);
        // The item can be in the grid yet hidden until the kit link unlocks it, so visibility is
        // awaited before the tap.
        Host.await(() -> item(grid, position(grid, code)).visible, Duration.ofMillis(100));
        int position = position(grid, code);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Host.idle();
        // Robolectric records the started activity instead of launching it; the returned intent is
        // what the caller builds the next activity from.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Connects the machine as LocationDetailActivity does, logs in as administrator and opens
     * the programmer: MiZiP, then Hi! Programmer.
     */
    private ProgrammerActivity open() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setRole((byte) 0xAA);
        // The app's administrator password and the kit's password for role 0xAA are the same
        // digits, a string on one side and a number on the other, so the login succeeds.
        prefs.setAPassword("12345678");
        kit.setPassword((byte) 0xAA, 12345678);
        // These become the display's first line before and after the > key, as the key test shows.
        kit.putProgrammerMenu("PRICE SEL 1", "PRICE SEL 2");
        KitRadio.put(ADDRESS, kit);
        ConnectionManager.getInstance().connect(new Machine("PM123", ADDRESS));
        // The location turning active marks the connection as done, which the menu items need
        // before they show.
        Host.await(() -> LocationRepository.getInstance().isActive(), Duration.ofMillis(100));
        MacroFunctionsActivity menu = Robolectric.buildActivity(MacroFunctionsActivity.class,
                new Intent().putExtra("start_log", true)).setup().get();
        // Item code -15 in the macro menu gives the MiZiP grid's intent, and -80 in that grid
        // gives the programmer's.
        GridFunctionsActivity mizip = Robolectric.buildActivity(GridFunctionsActivity.class, tap(menu, (byte) -15)).setup().get();
        Intent programmer = tap(mizip, (byte) -80);
        assertEquals(ProgrammerActivity.class.getName(), programmer.getComponent().getClassName());
        return Robolectric.buildActivity(ProgrammerActivity.class, programmer).setup().get();
    }

    private static TextView display(ProgrammerActivity screen) {
        return screen.findViewById(R.id.programmer_display);
    }

    private static String shown(ProgrammerActivity screen) {
        return display(screen).getText().toString();
    }

    /** Where the cursor is underlined in the display's text, or -1. */
    private static int cursor(ProgrammerActivity screen) {
        Spanned text = (Spanned) display(screen).getText();
        UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
        // Only the first underline span counts; the first line is 16 characters plus a newline, so
        // positions on the second line start at 17.
        return spans.length == 0 ? -1 : text.getSpanStart(spans[0]);
    }

    /**
     * Clicks every key with that label, then waits until the kit's received keys equal keysSoFar,
     * so each press is taken by the kit before the next one.
     */
    private void press(ProgrammerActivity screen, String label, String keysSoFar) throws InterruptedException {
        ViewGroup keypad = screen.findViewById(R.id.programmer_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            Button key = (Button) keypad.getChildAt(i);
            if (key.getText().toString().equals(label)) {
                key.performClick();
            }
        }
        Host.await(() -> kit.keysReceived().equals(keysSoFar), Duration.ofMillis(100));
    }

    @Test
    public void openingShowsTheLinesTheMachineSends() throws Exception {
        ProgrammerActivity screen = open();
        Host.await(() -> shown(screen).contains("VALUE"), Duration.ofMillis(100));

        // Each line is padded with spaces to 16 characters, and the two lines are joined by a
        // newline.
        assertEquals("PRICE SEL 1     \nVALUE           ", shown(screen));
    }

    @Test
    public void keysReachTheMachineAndItsChangedDisplayShows() throws Exception {
        ProgrammerActivity screen = open();
        Host.await(() -> shown(screen).startsWith("PRICE SEL 1"), Duration.ofMillis(100));
        press(screen, ">", ">");
        press(screen, "4", ">4");
        press(screen, "2", ">42");
        // The cursor sits just after VALUE 42 on the second line: 17 + 8 = 25.
        Host.await(() -> cursor(screen) == 17 + "VALUE 42".length(), Duration.ofMillis(100));

        assertEquals(">42", kit.keysReceived());
        assertEquals("PRICE SEL 2     \nVALUE 42        ", shown(screen));
        assertEquals(17 + "VALUE 42".length(), cursor(screen));
    }

    @Test
    public void whenTheLinkIsLostTheScreenSaysSoAndCloses() throws Exception {
        // Set before open(), so the screen under test is the one that meets the broken line.
        kit.breakProgrammerLine();
        ProgrammerActivity screen = open();
        Host.await(screen::isFinishing, Duration.ofMillis(100));

        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.programmer_connection_lost), ShadowToast.getTextOfLatestToast());
    }
}
