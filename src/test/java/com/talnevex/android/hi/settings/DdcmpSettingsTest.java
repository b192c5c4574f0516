/*
 * Drives the DDCMP settings screen. Values typed and saved must come back when the screen is
 * opened again and must reach SettingsStore. A pass value outside the 16-bit range must keep the
 * screen open with an error and store nothing.
 */
package com.talnevex.android.hi.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.talnevex.android.hi.DDCMPLibrarySettingsActivity;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.util.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The DDCMP link settings screen and what it keeps in SettingsStore.
 */
@RunWith(RobolectricTestRunner.class)
public class DdcmpSettingsTest {

    @After
    public void reset() {
        Host.reset();
    }

    private static DDCMPLibrarySettingsActivity open() {
        return Robolectric.buildActivity(DDCMPLibrarySettingsActivity.class).setup().get();
    }

    private static EditText edit(DDCMPLibrarySettingsActivity screen, int id) {
        return screen.findViewById(id);
    }

    private static CheckBox check(DDCMPLibrarySettingsActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void savedSettingsAreShownWhenTheScreenIsOpenedAgain() {
        DDCMPLibrarySettingsActivity screen = open();
        ((Spinner) screen.findViewById(R.id.spinner_baud_rate)).setSelection(3);
        edit(screen, R.id.edit_ddcmp_security).setText("1234");
        // An empty pass is allowed and comes back empty, not as 0.
        edit(screen, R.id.edit_ddcmp_pass).setText("");
        check(screen, R.id.check_ddcmp_physical).setChecked(true);
        check(screen, R.id.check_ddcmp_select_flag).setChecked(false);
        screen.findViewById(R.id.btn_save).performClick();
        // A valid save closes the screen.
        assertTrue(screen.isFinishing());

        DDCMPLibrarySettingsActivity again = open();
        assertEquals("19200", ((Spinner) again.findViewById(R.id.spinner_baud_rate)).getSelectedItem());
        assertEquals("1234", edit(again, R.id.edit_ddcmp_security).getText().toString());
        assertEquals("", edit(again, R.id.edit_ddcmp_pass).getText().toString());
        assertTrue(check(again, R.id.check_ddcmp_physical).isChecked());
        assertFalse(check(again, R.id.check_ddcmp_select_flag).isChecked());
        // The number typed into the security field is what SettingsStore hands out as the security
        // code.
        assertEquals(1234, new SettingsStore(again).getSecurityCode());
    }

    @Test
    public void aCodeAbove65535IsRefusedAndNothingIsSaved() {
        DDCMPLibrarySettingsActivity screen = open();
        edit(screen, R.id.edit_ddcmp_security).setText("1234");
        // 65536 is one past the largest 16-bit value, 65535.
        edit(screen, R.id.edit_ddcmp_pass).setText("65536");
        screen.findViewById(R.id.btn_save).performClick();

        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.audit_in_mail_invalid), edit(screen, R.id.edit_ddcmp_pass).getError());
        // 0 means nothing was stored, not even the valid 1234 in the other field: one bad field
        // stops the whole save.
        assertEquals(0, new SettingsStore(screen).getSecurityCode());
    }
}
