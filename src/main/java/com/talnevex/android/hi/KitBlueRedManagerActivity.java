/*
 * Reads and writes a device configuration over EventBus. onResume posts a ReadConfigCommand and
 * shows a progress dialog, and the DetailHolder reply fills the form with zero-padded values. The
 * send button checks the four eight-digit fields by length and the two codes by range. It then
 * builds a MachineInfo carrying the name from the last read, posts it in a PacketHolder, and shows
 * a writing dialog. An enabled Flag closes the dialog and, after a save, confirms and finishes. A
 * CommandData event shows a rejection toast and finishes.
 */
package com.talnevex.android.hi;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import app.model.Tag;

import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.protocol.events.PacketHolder;
import com.talnevex.android.hi.protocol.commands.ReadConfigCommand;
import com.talnevex.android.hi.protocol.MachineInfo;
import com.talnevex.android.hi.protocol.model.CommandData;
import com.talnevex.android.hi.protocol.model.DetailHolder;
import com.talnevex.android.hi.protocol.model.Flag;

import de.greenrobot.event.EventBus;

public class KitBlueRedManagerActivity extends CommonActivity {

    private ButtonDialogFragment progressFragment;
    /**
     * Set when a write is posted and cleared by the next enabled Flag. It tells a write
     * confirmation apart from other enabled flags.
     */
    private boolean saveRequested;
    private AppCompatButton sendButton;
    private TextView nameText;
    /**
     * Taken from the last DetailHolder and sent back unchanged in MachineInfo. It is null if no
     * read has arrived yet.
     */
    private String blueRedName;
    private EditText managerCodeEdit;
    private EditText administratorPasswordEdit;
    private EditText technicianPasswordEdit;
    private EditText loaderPasswordEdit;
    private EditText securityCodeEdit;
    private EditText passCodeEdit;
    private TextView firmwareVersionText;
    private TextView bluetoothVersionText;

    /**
     * Pads with spaces to the given width, then turns the spaces into zeros: formatDigits(42, 4)
     * gives "  42", which becomes "0042". A wider value is not cut, so formatDigits(65535, 4)
     * gives "65535".
     */
    private String formatDigits(int input, int digitCount) {
        return String.format("%" + digitCount + "d", input).replace(" " , "0");
    }

    /**
     * Returns true when the field is invalid, meaning its length is not exactly desiredLength; it
     * then sets an error and takes focus. Only the length is checked: "1234567" fails and
     * "12345678" passes.
     */
    private boolean validateLength(EditText editText, int desiredLength) {
        String fromScreen = editText.getText().toString();
        if (fromScreen.length() != desiredLength) {
            editText.setError(getString(R.string.digit_error) + " " + desiredLength);
            editText.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the field is invalid. Empty input is invalid too; a value above 65535 gets
     * an error and focus.
     */
    private boolean validateRange(EditText editText) {
        String fromScreen = editText.getText().toString();
        if (fromScreen.length() > 0) {
            try {
                int parsed = Integer.valueOf(fromScreen);
                if (parsed <= 65535) {
                    return false;
                }
            } catch (Exception e) {
                // the field takes digits only, so unparsable input is too large for an int
            }
            // For example, "70000" parses but is above 65535, so it reaches this error.
            editText.setError(String.format(getString(R.string.value_error), 65535));
            editText.requestFocus();
            return true;
        }
        editText.setError(getString(R.string.input_dialog_empty));
        editText.requestFocus();
        return true;
    }

    private void initViews() {
        nameText = (TextView)findViewById(R.id.txt_bluered_name);
        managerCodeEdit = (EditText)findViewById(R.id.edt_manager_code_zip_mizip);
        administratorPasswordEdit = (EditText)findViewById(R.id.edt_administrator_password);
        technicianPasswordEdit = (EditText)findViewById(R.id.edt_technician_password);
        loaderPasswordEdit = (EditText)findViewById(R.id.edt_loader_password);
        securityCodeEdit = (EditText)findViewById(R.id.edt_security_code);
        passCodeEdit = (EditText)findViewById(R.id.edt_pass_code);
        firmwareVersionText = (TextView)findViewById(R.id.textViewFWVersion);
        bluetoothVersionText = (TextView)findViewById(R.id.textViewBTVersion);
        sendButton = (AppCompatButton)findViewById(R.id.btn_send);
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.bluered_button_background)}
        );
        sendButton.setSupportBackgroundTintList(colorStateList);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built before validation and simply dropped if a check fails.
                MachineInfo machineInfo = new MachineInfo();
                // The checks run in order and the first failure stops the send, so one tap marks
                // at most one field.
                if (validateLength(managerCodeEdit, 8)) {
                    return;
                }
                if (validateLength(administratorPasswordEdit, 8)) {
                    return;
                }
                if (validateLength(technicianPasswordEdit, 8)) {
                    return;
                }
                if (validateLength(loaderPasswordEdit, 8)) {
                    return;
                }
                if (validateRange(securityCodeEdit)) {
                    return;
                }
                if (validateRange(passCodeEdit)) {
                    return;
                }

                machineInfo.machineName = blueRedName;
                // Eight digits are at most 99999999, which fits in an int.
                machineInfo.managerCode = Integer.parseInt(managerCodeEdit.getText().toString());
                machineInfo.enabled = true;
                machineInfo.administratorPassword = Integer.parseInt(administratorPasswordEdit.getText().toString());
                machineInfo.technicianPassword = Integer.parseInt(technicianPasswordEdit.getText().toString());
                machineInfo.loaderPassword = Integer.parseInt(loaderPasswordEdit.getText().toString());
                machineInfo.securityCode = Integer.parseInt(securityCodeEdit.getText().toString());
                machineInfo.passCode = Integer.parseInt(passCodeEdit.getText().toString());

                // Set before posting, so the Flag reply is recognised as the end of this write.
                saveRequested = true;
                PacketHolder packetHolder = new PacketHolder(machineInfo);
                EventBus.getDefault().post(packetHolder);

                progressFragment = DialogFactory.createSimpleMessageDialog(getString(R.string.configuration_title),
                        getString(R.string.writing_configuration));
                progressFragment.show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluered_manager);
        creating = false;
        initViews();
    }

    public void onEvent(DetailHolder holder) {
        if (progressFragment != null) {
            progressFragment.dismiss();
        }

        blueRedName = holder.detail.machineName;
        nameText.setText(blueRedName);
        managerCodeEdit.setText(formatDigits(holder.detail.managerCode, 8));
        administratorPasswordEdit.setText(formatDigits(holder.detail.administratorPassword, 8));
        technicianPasswordEdit.setText(formatDigits(holder.detail.technicianPassword, 8));
        loaderPasswordEdit.setText(formatDigits(holder.detail.loaderPassword, 8));
        // The two codes are padded to four digits, while the other four fields are padded to
        // eight.
        securityCodeEdit.setText(formatDigits(holder.detail.securityCode, 4));
        passCodeEdit.setText(formatDigits(holder.detail.passCode, 4));
        firmwareVersionText.setText(holder.detail.serial);
        bluetoothVersionText.setText(holder.detail.firmware);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the screen reads the configuration again, and
        // the reply overwrites any unsaved edits.
        ReadConfigCommand readCommand = new ReadConfigCommand();
        EventBus.getDefault().post(readCommand);

        progressFragment = DialogFactory.createSimpleMessageDialog(getString(R.string.configuration_title),
                getString(R.string.reading_configuration));
        progressFragment.show(getSupportFragmentManager(), null);
    }

    public void onEvent(Tag event) {
        if (progressFragment != null) {
            progressFragment.setMessage(event.text);
        }
    }

    public void onEvent(CommandData commandData) {
        // Any CommandData event closes the screen, including one that arrives during a read.
        Toast.makeText(this, getString(R.string.command_rejected), Toast.LENGTH_SHORT).show();
        finish();
    }

    public void onEvent(Flag flag) {
        // A Flag that is not enabled is ignored and leaves the dialog and saveRequested as they
        // are.
        if (flag.enabled) {
            if (progressFragment != null) {
                progressFragment.dismiss();
            }

            if (saveRequested) {
                Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_LONG).show();
                finish();
            }
            // Cleared after every enabled flag, so only the first one after a send finishes the
            // screen.
            saveRequested = false;
        }
    }
}
