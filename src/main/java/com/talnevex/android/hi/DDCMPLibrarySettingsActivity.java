/*
 * Lets the user view and edit the DDCMP library settings kept in SettingsStore: the baud rate, a
 * security code, a pass code and two flags. onCreate creates the store before initViews, which
 * fills the widgets from it. The save button checks the two numeric fields, writes every value
 * back to the store, and then leaves the screen through onBackPressed.
 */
package com.talnevex.android.hi;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatButton;

import app.comm.core.CommManager;

import com.talnevex.android.hi.util.SettingsStore;

public class DDCMPLibrarySettingsActivity extends BaseMenuActivity {
    private Spinner baudRateSpinner;
    private EditText securityInput;
    private EditText passwordInput;
    private CheckBox physicalCheck;
    private CheckBox selectFlagCheck;
    private AppCompatButton saveButton;
    private SettingsStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddcmp_lib_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        creating = false;
        // Must be created before initViews, which reads every stored value while filling the
        // widgets.
        settings = new SettingsStore(this);
        initViews();
    }

    /**
     * Returns false when a code parses to more than 65535, putting an error on that field. Text
     * that does not parse as an int passes here and is saved as 0. For example, "70000" fails,
     * while "" and "99999999999" (too big for an int) both pass.
     */
    private boolean validateNumbers() {
        String s = securityInput.getText().toString();
        try {
            int i = Integer.parseInt(s);
            if (i > 65535) {
                securityInput.setError(getString(R.string.audit_in_mail_invalid));
                return false;
            }
        } catch (Exception e) {
            // don't care
        }

        // The pass code is checked only after the security code passes, so one tap flags at most
        // one field.
        s = passwordInput.getText().toString();
        try {
            int i = Integer.parseInt(s);
            if (i > 65535) {
                passwordInput.setError(getString(R.string.audit_in_mail_invalid));
                return false;
            }
        } catch (Exception e) {
            // don't care
        }

        return true;
    }

    private void initViews() {
        baudRateSpinner = (Spinner)findViewById(R.id.spinner_baud_rate);

        securityInput = (EditText)findViewById(R.id.edit_ddcmp_security);
        passwordInput = (EditText)findViewById(R.id.edit_ddcmp_pass);

        physicalCheck = (CheckBox)findViewById(R.id.check_ddcmp_physical);
        selectFlagCheck = (CheckBox)findViewById(R.id.check_ddcmp_select_flag);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CommManager.baudRateLabels);
        baudRateSpinner.setAdapter(adapter);
        // The stored baud rate is a position in CommManager.baudRateLabels, not a rate. Reordering
        // that list changes what saved settings mean.
        baudRateSpinner.setSelection(settings.getBaudRate());

        // Values outside 1..65535 leave the field blank. A code saved as 0 from unparsable text
        // therefore comes back as an empty field.
        int fromSettings = settings.getSecurityCode();
        if (fromSettings > 0  && fromSettings < 65536) {
            securityInput.setText(String.format("%d", fromSettings));
        }
        fromSettings = settings.getPassCode();
        if (fromSettings > 0 && fromSettings < 65536) {
            passwordInput.setText(String.format("%d", fromSettings));
        }

        physicalCheck.setChecked(settings.isPhysicalComm());
        selectFlagCheck.setChecked(settings.isSelectFlag());

        saveButton = (AppCompatButton)findViewById(R.id.btn_save);
        // A single state spec of {0} matches any state, so the button gets this one tint whatever
        // state it is in.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.bluered_button_background)}
        );
        saveButton.setSupportBackgroundTintList(colorStateList);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateNumbers()) {
                    return;
                }

                // Saves the spinner position, the same index that setSelection restores.
                settings.setBaudRate(baudRateSpinner.getSelectedItemPosition());

                // Empty or unparsable text is stored as 0, which initViews later shows as a blank
                // field.
                String fromScreen = securityInput.getText().toString();
                try {
                    int i = Integer.parseInt(fromScreen);
                    settings.setSecurityCode(i);
                } catch (Exception e) {
                    settings.setSecurityCode(0);
                }

                fromScreen = passwordInput.getText().toString();
                try {
                    int i = Integer.parseInt(fromScreen);
                    settings.setPassCode(i);
                } catch (Exception e) {
                    settings.setPassCode(0);
                }

                settings.setPhysicalComm(physicalCheck.isChecked());
                settings.setSelectFlag(selectFlagCheck.isChecked());

                // Runs only after every setting has been written.
                onBackPressed();
            }
        });
    }
}
