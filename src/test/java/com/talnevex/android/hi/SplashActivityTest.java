/*
 * Drives the splash screen through its start-up paths: first run, folder-dialog cancel, denied
 * permission and an interrupted permission request. `start` builds the activity and runs its
 * posted work. The first-run test then follows the required order: answer permissions, confirm the
 * folder dialog, pick a folder. After that it expects the profile screen, and on a later start the
 * locations list. `nextScreen` is the single place where the next intent is read and checked
 * against a finishing splash.
 */
package com.talnevex.android.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @After
    public void reset() {
        Host.reset();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The idle run lets the work the splash posts during start-up, such as the permission request,
     * happen before the test answers it.
     */
    private ActivityController<SplashActivity> start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle();
        return splash;
    }

    private String nextScreen(SplashActivity splash) {
        // The wait through `Host.wait` comes before reading the started intent, so whatever the
        // splash starts after its delay is in place.
        Host.wait(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        // Adds " first" when the `FIRST_SHOW_PROFILE` extra is true. For example, the first run
        // yields the `SettingsActivity` class name plus " first".
        return next.getComponent().getClassName() + (next.getBooleanExtra("FIRST_SHOW_PROFILE", false) ? " first" : "");
    }

    @Test
    public void firstRunGetsPermissionAndFolderThenOpensProfileAndLaterRunsTheLocations() throws Exception {
        File folder = temp.newFolder("storage");
        Uri tree = Host.storageFolder(folder);
        ActivityController<SplashActivity> splash = start();
        Host.answerPermissions(splash, true);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.pickFolder(splash.get(), tree);
        // Picking the folder creates a Locations directory inside the chosen tree.
        assertTrue(new File(folder, "Locations").isDirectory());
        assertEquals(SettingsActivity.class.getName() + " first", nextScreen(splash.get()));

        // The second start answers no permission and picks no folder. It goes straight to the
        // locations list, so the first run's choices must have been kept.
        ActivityController<SplashActivity> again = start();
        assertEquals(LocationListActivity.class.getName(), nextScreen(again.get()));
    }

    @Test
    public void cancelOnTheFolderDialogClosesTheApp() {
        ActivityController<SplashActivity> splash = start();
        Host.answerPermissions(splash, true);
        // With permissions granted, the negative button of the folder dialog finishes the splash.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aDeniedPermissionShowsTheBlockedDialog() {
        ActivityController<SplashActivity> splash = start();
        Host.answerPermissions(splash, false);
        // The idle run lets the blocked-permission dialog be shown before its message is read.
        Host.idle();
        assertEquals(splash.get().getString(R.string.app_permission_block),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void anInterruptedPermissionRequestGrantsNothingAndIsAskedAgain() {
        ActivityController<SplashActivity> splash = start();
        // Kept by identity, so that `assertNotSame` below can tell whether a new request object
        // was made after resume.
        Object asked = shadowOf(splash.get()).getLastRequestedPermission();
        splash.pause();
        // Empty result arrays arrive while the activity is paused, under request codes 21 and 123.
        // No blocking dialog may follow, and a new permission request must be made on resume.
        splash.get().onRequestPermissionsResult(21, new String[0], new int[0]);
        splash.get().onRequestPermissionsResult(123, new String[0], new int[0]);
        splash.resume();
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotSame(asked, shadowOf(splash.get()).getLastRequestedPermission());
    }
}
