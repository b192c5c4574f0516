/*
 * Static helpers drive the paused main looper (idle, wait, await), answer what the app asks of the
 * system and the user (permissions, folder picker, dialogs, context menus) and reset static state
 * between tests. Under Robolectric's paused looper only idle or idleFor runs posted work, so each
 * helper that sets off UI work idles after it.
 */
package com.talnevex.android.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import host.storage.FolderDocumentsProvider;

/**
 * The host's part of a run under Robolectric, shared by the tests and the start: what the
 * system and the user answer the app.
 */
public final class Host {

    private Host() {
    }

    /**
     * Forgets the app's singletons and the event bus, which outlive a test in Robolectric's
     * reused sandbox; the next test starts as a fresh process would. Tests call it in @After.
     */
    public static void reset() {
        // Classes missing from the build are skipped; each listed one must declare a static field
        // named instance.
        String[] singletons = {"com.talnevex.android.hi.util.DocumentManager",
                "com.talnevex.android.hi.locations.LocationRepository",
                "com.talnevex.android.hi.util.MenuVisibility", "com.talnevex.android.hi.menu.MenuBuilder",
                "com.talnevex.android.hi.pricecloning.PriceCloningManager", "app.comm.session.CardSession",
                "app.util.BufferRegistry", "com.device.bluetooth.connection.ConnectionManager"};
        try {
            for (String name : singletons) {
                try {
                    // Nulls the static field; a NoSuchFieldException ends the reset with an
                    // IllegalStateException.
                    clear(Class.forName(name), "instance");
                } catch (ClassNotFoundException notInTheBuild) {
                    // a part of the app not built yet
                }
            }
            // Outside the per-class catch, so DocumentManager must be in the build and declare
            // statisticsUri.
            clear(Class.forName("com.talnevex.android.hi.util.DocumentManager"), "statisticsUri");
            // EventBus.getDefault builds a new bus when this is null, so no subscriber from an
            // earlier test stays registered.
            clear(EventBus.class, "defaultInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        // Lets private fields be written; set with a null target addresses the static field.
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A folder of the documents-provider stand-in, as the folder picker hands it over; the
     * folder's parent is the external storage directory.
     */
    public static Uri storageFolder(File folder) {
        // The picked folder's parent becomes external storage, and the provider is registered
        // under the authority FilePathResolver checks, so a primary:<path> document id resolves
        // below that parent.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        return FolderDocumentsProvider.register(RuntimeEnvironment.getApplication(),
                "com.android.externalstorage.documents", folder);
    }

    public static void idle() {
        // Runs all that is due now without moving the looper's clock; delayed posts keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(Duration time) {
        // Moves the clock on by time, running each post as it falls due, Timer ticks included.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Lets the threads of a link (and the stand-in device at its far end) and the main looper run,
     * the looper's clock going on by step each time, until the condition holds or some seconds
     * have passed.
     */
    public static void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        // 8 s of real time caps the loop; on timeout it returns without error, so the caller
        // checks the condition itself.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Real sleep lets other threads run; wait(step) then runs what they posted.
            Thread.sleep(5);
            wait(step);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, Duration.ofMillis(10));
    }

    /** Answers the app's last permission request as the system prompt does: pause, answer, resume. */
    public static void answerPermissions(ActivityController<? extends Activity> controller, boolean grant) {
        Activity activity = controller.get();
        // Needs an earlier permission request; with none, request is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the application too makes later permission checks see the grant, not
            // just this callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Pause and resume around the result mirror the system prompt taking focus.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        idle();
    }

    /** Answers the folder picker that the activity opened with the given tree. */
    public static void pickFolder(Activity activity, Uri tree) {
        // Consumes the started intent; receiveResult delivers RESULT_OK with the tree to
        // onActivityResult under the request's code.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Long-presses the first row of the list and picks the item of its context menu. */
    public static void pick(ListView list, int itemId) {
        // Needs a laid-out list with at least one child.
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Every item with a matching id is clicked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        idle();
    }

    /** The first text field in view (the decor view of a dialog, say), or null. */
    public static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first in child order, so the field returned is the first one in tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button of the dialog on top. */
    public static void press(int button) {
        // Idles first so a dialog posted to the looper is showing; the latest dialog must be an
        // AlertDialog.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }
}
