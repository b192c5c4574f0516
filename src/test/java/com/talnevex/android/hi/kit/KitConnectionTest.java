/*
 * Checks how a machine's kit link behaves through the KitRadio shadow: a login that opens the
 * role's menu, no kit answering, the kit going away mid-session, and a wrong password. Each test
 * sets an administrator profile whose password matches the StandInKit's, places a kit or nothing
 * at an address, connects through ConnectionManager and waits on EventBus for Connected or
 * ConnectFailed before it builds MacroFunctionsActivity. The tests read back the grid's MenuEntry
 * items, the action bar's LED drawable, toasts and dialogs through Robolectric shadows. After each
 * test, reset clears the radio and the host state.
 */
package com.talnevex.android.hi.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.GridFunctionsActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.KitBlueRedManagerActivity;
import com.talnevex.android.hi.MacroFunctionsActivity;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.model.Connected;
import app.model.ConnectFailed;
import de.greenrobot.event.EventBus;
import host.kit.StandInKit;

/**
 * The four jobs of a machine's kit link, against the stand-in kit on the far end of the
 * Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KitRadio.class)
public class KitConnectionTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The kit's password is set in administratorProfile to match the profile.
     */
    private final StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /** What LocationDetailActivity waits for: the link up (Connected) or failed (ConnectFailed). */
    public static class LinkAnswer {
        /**
         * Set when EventBus delivers an event and polled by Host.await; EventBus matches the
         * public onEvent methods by their parameter type.
         */
        boolean up, failed;

        public void onEvent(Connected event) {
            up = true;
        }

        public void onEvent(ConnectFailed event) {
            failed = true;
        }
    }

    @Before
    public void administratorProfile() {
        // Only location is granted; no test in this file uses the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs.setRole((byte) 0xAA);
        prefs.setAPassword("12345678");
        // The number 12345678 matches the profile's text password, so the login succeeds unless a
        // test changes one of them.
        kit.setPassword((byte) 0xAA, 12345678);
    }

    @After
    public void reset() {
        KitRadio.clear();
    }

    /** Taps the machine (as LocationDetailActivity does) and opens its menu once the link is up. */
    private ActivityController<MacroFunctionsActivity> connectAndOpenMenu(String address, boolean loggedIn) throws InterruptedException {
        // The listener is registered before connect so that a quick answer is not missed, and
        // unregistered afterwards so it does not pile up across calls.
        LinkAnswer answer = new LinkAnswer();
        EventBus.getDefault().register(answer);
        ConnectionManager.getInstance().connect(new Machine("PM123", address));
        Host.await(() -> answer.up);
        EventBus.getDefault().unregister(answer);
        // start_log true opens the menu as it is after a live link, with the login attempted.
        ActivityController<MacroFunctionsActivity> menu = Robolectric.buildActivity(MacroFunctionsActivity.class,
                new Intent().putExtra("start_log", true)).setup();
        // After a login the manager entry becomes visible; after a refusal the test waits for any
        // dialog instead.
        Host.await(() -> loggedIn ? item(menu.get(), MANAGER).visible : ShadowDialog.getLatestDialog() != null);
        return menu;
    }

    /** Positions in the machine's menu: D.A., MiZiP, Bridge, BlueRed Manager. */
    private static final int MIZIP = 1, MANAGER = 3;

    private static MenuEntry item(MacroFunctionsActivity menu, int position) {
        return (MenuEntry) ((GridView) menu.findViewById(R.id.function_grid)).getAdapter().getItem(position);
    }

    /**
     * Builds the row's view and clicks it, then gives the intent it started, or null when the tap
     * started nothing (locked or offline).
     */
    private static Intent tap(MacroFunctionsActivity menu, int position) {
        GridView grid = menu.findViewById(R.id.function_grid);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Host.idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    private static int led(MacroFunctionsActivity menu) {
        // The value is the resource id the LED drawable was created from, so it compares directly
        // with status_green or status_red.
        ImageView led = menu.getActionBar().getCustomView().findViewById(R.id.imageViewLed);
        return shadowOf(led.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aKitInRangeLogsInTheProfileAndOpensTheMenuOfTheRole() throws Exception {
        KitRadio.put(ADDRESS, kit);
        MacroFunctionsActivity menu = connectAndOpenMenu(ADDRESS, true).get();

        assertEquals(R.drawable.status_green, led(menu));
        assertEquals("MiZiP", item(menu, MIZIP).title);
        assertTrue(item(menu, MIZIP).visible);
        assertEquals("BlueRed Manager", item(menu, MANAGER).title);
        assertTrue(item(menu, MANAGER).visible);
        assertEquals(GridFunctionsActivity.class.getName(), tap(menu, MIZIP).getComponent().getClassName());
        assertEquals(KitBlueRedManagerActivity.class.getName(), tap(menu, MANAGER).getComponent().getClassName());
    }

    @Test
    public void withNoKitAnsweringTheMenuOpensOffline() throws Exception {
        // A null kit removes the address from range while it stays paired, so the socket is closed
        // and ConnectFailed arrives.
        KitRadio.put(ADDRESS, null);
        LinkAnswer answer = new LinkAnswer();
        EventBus.getDefault().register(answer);
        ConnectionManager.getInstance().connect(new Machine("PM123", ADDRESS));
        Host.await(() -> answer.failed);
        // start_log false opens the menu offline, without a login.
        MacroFunctionsActivity menu = Robolectric.buildActivity(MacroFunctionsActivity.class,
                new Intent().putExtra("start_log", false)).setup().get();

        assertEquals(menu.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.status_red, led(menu));
        assertTrue(item(menu, MIZIP).visible);
        assertFalse(item(menu, MANAGER).visible);
        // Offline, the manager entry is hidden, a tap starts nothing and only the offline_mode
        // toast appears.
        assertEquals(null, tap(menu, MANAGER));
        assertEquals(menu.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheKitGoesAwayTheMachineScreensClose() throws Exception {
        KitRadio.put(ADDRESS, kit);
        ActivityController<MacroFunctionsActivity> menu = connectAndOpenMenu(ADDRESS, true);
        Intent manager = tap(menu.get(), MANAGER);
        // The menu is paused behind the manager screen, and the kit leaves before that screen is
        // built.
        menu.pause();
        kit.goAway();
        ActivityController<KitBlueRedManagerActivity> screen = Robolectric.buildActivity(KitBlueRedManagerActivity.class, manager).setup();
        // A fixed wait gives the lost link time to be noticed before the finish is polled.
        Host.wait(Duration.ofMillis(300));
        Host.await(() -> screen.get().isFinishing());

        assertEquals(menu.get().getString(R.string.device_lost), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        screen.pause();
        // The menu only learns of the loss when it resumes, and then finishes as well.
        menu.resume();
        assertTrue(menu.get().isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheMenusStayLocked() throws Exception {
        // A good session with another machine's kit, whose password the profile holds, comes first.
        StandInKit other = new StandInKit("HIPM124X45", "VENDING 8", "BT 2.1");
        // This other kit and the profile share 87654321, so its session logs in. The main kit
        // still holds 12345678, so the second connection is refused.
        other.setPassword((byte) 0xAA, 87654321);
        prefs.setAPassword("87654321");
        KitRadio.put("00:11:22:33:44:66", other);
        // Paused so that the second menu becomes the screen in front.
        connectAndOpenMenu("00:11:22:33:44:66", true).pause();
        KitRadio.put(ADDRESS, kit);
        MacroFunctionsActivity menu = connectAndOpenMenu(ADDRESS, false).get();

        // The login refusal shows rejected_011; a later tap on a locked entry starts nothing and
        // shows rejected_010.
        assertEquals(menu.getString(R.string.rejected_011),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(item(menu, MIZIP).visible);
        assertFalse(item(menu, MANAGER).visible);
        assertEquals(null, tap(menu, MIZIP));
        assertEquals(menu.getString(R.string.rejected_010),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
