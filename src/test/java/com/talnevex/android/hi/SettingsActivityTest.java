/*
 * Walks the technician profile through the settings screen's validation, one refused field at a
 * time, then saves it and reads it back. Each refusal is checked as the error text that Save puts
 * on the offending field. A valid save must finish the activity and store the values in
 * `AppPreferences`. A freshly built activity must then show the same values again.
 */
package com.talnevex.android.hi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talnevex.android.hi.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void reset() {
        Host.reset();
    }

    /**
     * Assigned by the test before any helper runs, and replaced when the screen is reopened, so
     * the helpers always act on the current instance.
     */
    private SettingsActivity settings;

    /**
     * Looks the field up inside the given panel view rather than the whole activity, so the test
     * edits the field that belongs to the technician panel.
     */
    private void type(int panel, int field, String text) {
        ((EditText) settings.findViewById(panel).findViewById(field)).setText(text);
    }

    private void type(int field, String text) {
        ((EditText) settings.findViewById(field)).setText(text);
    }

    private void check(int box, boolean checked) {
        ((CheckBox) settings.findViewById(box)).setChecked(checked);
    }

    /** Presses Save and gives the error that the refused field shows. */
    private CharSequence save(View field) {
        // Each call clicks Save once. The error is read after the click, so it reflects the
        // validation of that attempt.
        settings.findViewById(R.id.btn_save).performClick();
        return ((TextView) field).getError();
    }

    private CharSequence save(int field) {
        return save(settings.findViewById(field));
    }

    @Test
    public void aTechnicianProfileIsSavedOnlyWhenItsFieldsAreValidAndShowsAgainOnReopen() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.profile_technician).performClick();
        type(R.id.settingsTechnician, R.id.edt_password, "1234567");
        type(R.id.settingsTechnician, R.id.edt_operator_name, "Operator01");
        type(R.id.settingsTechnician, R.id.edt_terminal, "T01");
        // A seven-digit password is refused. The message is the `digit_error` string followed by "
        // 8", and the eight-digit password is accepted on the next attempt.
        assertEquals(settings.getString(R.string.digit_error) + " 8", save(settings.findViewById(R.id.settingsTechnician).findViewById(R.id.edt_password)).toString());

        type(R.id.settingsTechnician, R.id.edt_password, "12345678");
        type(R.id.edit_audit_in_mail, "101");
        // With the password now valid, the next refusal comes from the audit-in-mail field: 101 is
        // rejected here, and 5 is accepted below.
        assertEquals(settings.getString(R.string.audit_in_mail_invalid), save(R.id.edit_audit_in_mail).toString());

        type(R.id.edit_audit_in_mail, "5");
        check(R.id.cb_report_enabled, true);
        // Checking the report box makes the report address required, so an empty address gets the
        // `input_dialog_empty` error.
        assertEquals(settings.getString(R.string.input_dialog_empty), save(R.id.edit_report_address).toString());

        type(R.id.edit_report_address, "office@example.com");
        check(R.id.cb_include_gps, true);
        ((Spinner) settings.findViewById(R.id.spinnerDecimalPosition)).setSelection(3);
        // Every field is valid now, so Save closes the screen instead of marking a field.
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());

        AppPreferences preferences = new AppPreferences(settings);
        // Choosing the technician profile stores role -69. The password is also stored so that it
        // can be read back as the integer 12345678.
        assertEquals(-69, preferences.getRole());
        assertEquals("Operator01", preferences.getOperatorName());
        assertEquals(12345678, preferences.getPasswordAsInt());

        // A new activity instance must fill its fields from the stored preferences, not from the
        // previous screen.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("12345678", ((EditText) settings.findViewById(R.id.settingsTechnician)
                .findViewById(R.id.edt_password)).getText().toString());
        assertEquals("5", ((EditText) settings.findViewById(R.id.edit_audit_in_mail)).getText().toString());
        assertEquals("office@example.com", ((EditText) settings.findViewById(R.id.edit_report_address)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_include_gps)).isChecked());
        // The barcode box was never checked, so it must come back unchecked, while GPS comes back
        // checked.
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_include_barcode)).isChecked());
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spinnerDecimalPosition)).getSelectedItemPosition());
    }
}
