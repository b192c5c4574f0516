/*
 * Before each test, connects to a StandInKit that the KitRadio shadow serves at a Bluetooth
 * address, then drives the kit settings screen. The screen is left to read the kit; fields are
 * then edited and sent, and the screen is reopened to see what the kit now holds. A valid send
 * finishes the screen with a toast; an empty code is flagged on its field and nothing is written.
 */
package com.talnevex.android.hi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.KitBlueRedManagerActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import host.kit.StandInKit;

/**
 * The kit's settings (BlueRed manager), read from and written to the stand-in kit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class)
public class KitSettingsTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The first string is what the screen shows as the firmware version.
     */
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");

    @Before
    public void connect() throws InterruptedException {
        new AppPreferences(RuntimeEnvironment.getApplication()).setAPassword("12345678");
        // The kit's password matches the one the app has in its settings just above.
        kit.setPassword((byte) 0xAA, 12345678);
        KitRadio.put(ADDRESS, kit);
        ConnectionManager.getInstance().connect(new Machine("PM123", ADDRESS));
        // Connecting runs in the background; waiting for the repository to turn active keeps the
        // tests from starting before the connection has finished.
        Host.await(() -> LocationRepository.getInstance().isActive());
    }

    @After
    public void reset() {
        KitRadio.clear();
    }

    private KitBlueRedManagerActivity openAndRead() throws InterruptedException {
        KitBlueRedManagerActivity screen = Robolectric.buildActivity(KitBlueRedManagerActivity.class).setup().get();
        // The screen fills its fields from the kit later; a non-empty name field marks that the
        // read is done.
        Host.await(() -> field(screen, R.id.txt_bluered_name).length() > 0);
        return screen;
    }

    private static String field(KitBlueRedManagerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(KitBlueRedManagerActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void changedSettingsAreWrittenAndReadBack() throws Exception {
        KitBlueRedManagerActivity screen = openAndRead();
        // The administrator password shown is the one set in connect, read back from the kit.
        assertEquals("12345678", field(screen, R.id.edt_administrator_password));
        assertEquals("HIPM123X45", field(screen, R.id.textViewFWVersion));
        type(screen, R.id.edt_technician_password, "87654321");
        type(screen, R.id.edt_security_code, "4321");
        screen.findViewById(R.id.btn_send).performClick();
        Host.await(screen::isFinishing);
        assertEquals(screen.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());

        KitBlueRedManagerActivity again = openAndRead();
        assertEquals("87654321", field(again, R.id.edt_technician_password));
        assertEquals("4321", field(again, R.id.edt_security_code));
        // A field that was not edited keeps its value after the send.
        assertEquals("12345678", field(again, R.id.edt_administrator_password));
    }

    @Test
    public void anEmptyCodeIsRefused() throws Exception {
        KitBlueRedManagerActivity screen = openAndRead();
        type(screen, R.id.edt_technician_password, "87654321");
        type(screen, R.id.edt_pass_code, "");
        screen.findViewById(R.id.btn_send).performClick();
        // There is no event to await when a send is refused, so a fixed wait gives any wrongly
        // started send time to run.
        Host.wait(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.input_dialog_empty),
                ((EditText) screen.findViewById(R.id.edt_pass_code)).getError().toString());

        // The technician password is still the kit's initial 00000000, so the refused send wrote
        // nothing, not even the valid field.
        assertEquals("00000000", field(openAndRead(), R.id.edt_technician_password));
    }
}
