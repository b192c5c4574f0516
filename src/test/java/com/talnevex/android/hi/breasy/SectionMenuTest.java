/*
 * Runs the online section-menu editor against a `StandInKit` connected through the `KitRadio`
 * shadow. One price is changed, and the test checks both the kit's stored section and the re-read
 * screen. The static `connect` is shared with other tests: it stores an administrator profile,
 * gives the kit a root menu and a price section, registers the kit under a Bluetooth address and
 * waits for the connection. The helpers wait for the modal view to clear before reading or tapping
 * rows, because sections arrive asynchronously.
 */
package com.talnevex.android.hi.breasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.CashlessMenuActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.kit.KitRadio;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.kit.StandInKit;

/**
 * The section-menu editor online, against the menu of the stand-in kit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class)
public class SectionMenuTest {

    /**
     * The same address registers the kit with `KitRadio` and is given to the `Machine` being
     * connected, so the connection reaches this kit.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Serial, name and version strings that the kit reports. Its sections are filled in `connect`.
     */
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");

    @Before
    public void connect() throws InterruptedException {
        connect(kit);
    }

    /** The administrator's profile, and the kit with a price section in its menu connected. */
    static void connect(StandInKit kit) throws InterruptedException {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // The stored password matches the one set on the kit below, 12345678, so the connection
        // can log in.
        prefs.setAPassword("12345678");
        prefs.setATerminalNumber("001");
        prefs.setAOperatorName("Ann");
        kit.setPassword((byte) 0xAA, 12345678);
        // Section 1 is the root the editor opens with a row titled Prices. Section 10 holds the
        // Price 1 and Price 2 rows at 150 and 200.
        kit.putSection(1, "RM*000010*Prices\r\nFW*HIPM123X45\r\n");
        kit.putSection(10, "RP*000011*0*150*Price 1*0*0*9999*cent\r\nRP*000012*0*200*Price 2*0*0*9999*cent\r\n");
        // Registered before `connect`, so the connection manager finds the kit when it dials the
        // address.
        KitRadio.put(ADDRESS, kit);
        ConnectionManager.getInstance().connect(new Machine("PM123", ADDRESS));
        // Blocks until `LocationRepository` reports an active connection, so tests start only
        // against a live kit.
        Host.await(() -> LocationRepository.getInstance().isActive());
    }

    @After
    public void reset() {
        KitRadio.clear();
    }

    /** Waits for the section that has the row to come in. */
    private static void shown(CashlessMenuActivity screen, String title) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list);
        // Both conditions are needed: the modal view hides once loading ends, and the row proves
        // the expected section is the one shown.
        Host.await(() -> screen.findViewById(R.id.modal_view).getVisibility() == View.GONE && row(list, title) >= 0);
    }

    private static void tap(CashlessMenuActivity screen, String title) throws InterruptedException {
        shown(screen, title);
        ListView list = screen.findViewById(R.id.list);
        int position = row(list, title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.element_title)).getText().toString().equals(title)) {
                return i;
            }
        }
        // Returns -1 when no row has the title, which keeps the wait in `shown` polling.
        return -1;
    }

    private static String value(CashlessMenuActivity screen, String title) {
        ListView list = screen.findViewById(R.id.list);
        View view = list.getAdapter().getView(row(list, title), null, list);
        // Reads the row's value text, not its title. For example, "Price 2" gives "250" after the
        // edit.
        return ((TextView) view.findViewById(R.id.element_text)).getText().toString();
    }

    @Test
    public void anItemChangedInASectionIsWrittenAndReadBack() throws Exception {
        // The `ROOT` extra of 1 makes the editor open section 1 first.
        CashlessMenuActivity screen = Robolectric.buildActivity(CashlessMenuActivity.class,
                new Intent().putExtra("ROOT", 1)).setup().get();
        tap(screen, "Prices");
        tap(screen, "Price 2");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edit_value)).setText("250");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the kit's section 10 holds the new value. The list is then awaited again,
        // because the screen reloads the section before its values can be read.
        Host.await(() -> kit.section(10).contains("RP*000012*0*250*"));
        shown(screen, "Price 2");

        assertEquals("250", value(screen, "Price 2"));
        // Price 1 keeps 150, so only the edited item was changed.
        assertEquals("150", value(screen, "Price 1"));
        // The first back press returns to the root's Prices row. The second leaves the root and
        // finishes the screen.
        screen.onBackPressed();
        shown(screen, "Prices");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
