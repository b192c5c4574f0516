package com.talnevex.android.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talnevex.android.hi.kit.KitRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import host.kit.StandInKit;

/**
 * The start: runs the app from the manifest's launcher in Robolectric, its host, and does the
 * host's part (permissions, the folder picker, a kit in Bluetooth range, time passing) and the
 * taps of a first use. Each screen reached is printed and drawn to target/start/. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = KitRadio.class)
public class AppStart {
    private static final String KIT_ADDRESS = "00:11:22:33:44:55";
    private final File out = new File("target/start");
    /**
     * Numbers the PNGs in order of capture.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // AsyncTasks run at once on the calling thread, so their results are in place before the
        // next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri tree = Host.storageFolder(new File(out, "storage"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        // First run: permissions, the folder, then the profile settings; Back leads on.
        ActivityController<? extends Activity> splash = launch(launcher);
        Host.answerPermissions(splash, true);
        show("dialog", ShadowDialog.getLatestDialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.pickFolder(splash.get(), tree);
        ActivityController<? extends Activity> settings = follow(splash);
        settings.get().onBackPressed();
        follow(settings);

        // Second run: the locations at once. A machine's kit is in range, with the profile's
        // password (the administrator's, "00000000" until one is saved).
        StandInKit kit = new StandInKit("HIPM123X45", "VENDING 7", "BT 2.1");
        // (byte) 0xAA is -86, the administrator role getRole returns by default, and 0 is what
        // getPasswordAsInt parses from the unsaved "00000000", so the login matches.
        kit.setPassword((byte) 0xAA, 0);
        KitRadio.put(KIT_ADDRESS, kit);
        ActivityController<? extends Activity> list = follow(launch(launcher));
        list.get().findViewById(R.id.btn_new_location).performClick();
        ActivityController<? extends Activity> detail = follow(list);
        ((EditText) detail.get().findViewById(R.id.edt_name_location)).setText("Bar Roma");
        detail.get().findViewById(R.id.btn_save).performClick();
        back(detail, list);
        // Position 0: the location just saved.
        tap(list, R.id.list_locations);
        detail = follow(list);

        detail.get().findViewById(R.id.btn_assign_kit_bluered).performClick();
        ActivityController<? extends Activity> scan = follow(detail);
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KIT_ADDRESS);
        shadowOf(found).setName("PM123X45");
        // Delivers the device as the adapter's discovery would.
        scan.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Host.idle();
        show(scan.get());
        tap(scan, R.id.list_devices);
        back(scan, detail);

        // Tapping the machine connects to its kit, logs in and opens the machine's menu.
        tap(detail, R.id.list_locations);
        // Up to 300 rounds of 10 ms sleep plus an idle, about 3 s of real time, until the menu is
        // started: sleep lets the link and kit threads work, idle runs what they posted. peek
        // leaves the intent for follow to take.
        for (int i = 0; i < 300 && shadowOf(detail.get()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        ActivityController<? extends Activity> menu = follow(detail);
        // About 1 s more for the menu's own exchanges with the kit before it is drawn.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        show(menu.get());
        kit.goAway();
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws IOException {
        ActivityController<? extends Activity> controller = controllerFor(intent);
        controller.setup();
        Host.idle();
        show(controller.get());
        return controller;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controllerFor(Intent intent) {
        try {
            // The intent must name its component; an unknown class becomes an
            // IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the timers run, then opens the screen that the activity started, over it. */
    private ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) throws IOException {
        // Three seconds of looper time let Timer ticks and delayed posts due in that span run.
        // getNextStartedActivity consumes the intent; if nothing was started it is null and launch
        // fails.
        Host.wait(Duration.ofSeconds(3));
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        return launch(next);
    }

    /** The screen on top has closed: the one under it comes back. */
    private void back(ActivityController<? extends Activity> closed, ActivityController<? extends Activity> under) throws IOException {
        closed.pause();
        under.resume();
        Host.idle();
        show(under.get());
    }

    private void tap(ActivityController<? extends Activity> screen, int list) {
        ((ListView) screen.get().findViewById(list)).performItemClick(null, 0, 0);
        Host.idle();
    }

    private void show(Activity activity) throws IOException {
        show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private void show(String name, Dialog dialog) throws IOException {
        show(name, dialog.getWindow().getDecorView());
    }

    private void show(String name, View view) throws IOException {
        out.mkdirs();
        // At least 1x1, since createBitmap refuses a zero width or height, as a view never laid
        // out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With two shots taken, a ProgrammerActivity capture is named 03-ProgrammerActivity.png.
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: " + name + " -> " + file);
    }
}
