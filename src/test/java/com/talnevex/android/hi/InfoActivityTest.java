/*
 * Checks the info screen: it shows the version text, and each options-menu item starts the
 * expected screen or help document. The `open` helper turns whatever the menu started into one
 * comparable string, so explicit screens and the help viewer can be checked the same way. The help
 * entry also writes Help.pdf into the storage folder that `DocumentManager` was pointed at.
 */
package com.talnevex.android.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.talnevex.android.hi.util.DocumentManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void reset() {
        // Clears the shared state that `Host` keeps, so settings, storage or dialogs from one test
        // do not carry into the next.
        Host.reset();
    }

    /**
     * Clicks a menu item and reads the intent it started. An explicit intent gives its short class
     * name, which has a leading dot for screens in the app's package. The help item has no
     * component, so its MIME type is returned instead.
     */
    private String open(ShadowActivity screen, int item) {
        screen.clickMenuItem(item);
        Intent next = screen.getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getType();
    }

    @Test
    public void infoShowsTheVersionAndTheMenuReachesSettingsDdcmpInfoAndHelp() throws Exception {
        File folder = temp.newFolder("storage");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // `DocumentManager` is initialized only after setup, but before the help item is clicked,
        // because the help PDF is written into this folder.
        DocumentManager.getInstance().initialize(info, Host.storageFolder(folder));
        assertEquals("v. 1.0 - 1", ((TextView) info.findViewById(R.id.version)).getText().toString());

        ShadowActivity screen = shadowOf(info);
        assertEquals(".SettingsActivity", open(screen, R.id.action_profile));
        assertEquals(".DDCMPLibrarySettingsActivity", open(screen, R.id.action_ddcmp));
        assertEquals(".InfoActivity", open(screen, R.id.action_info));
        assertEquals("application/pdf", open(screen, R.id.action_help));
        // Every PDF file begins with the "%PDF" signature, so this shows that a real PDF was
        // written into the chosen storage folder.
        assertTrue(new String(Files.readAllBytes(new File(folder, "Help.pdf").toPath())).startsWith("%PDF"));
    }
}
