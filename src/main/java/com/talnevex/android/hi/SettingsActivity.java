/*
 * Edits and saves the app settings. These are the three role profiles (administrator, technician,
 * loader), export flags, the daily report options, decimal places and, on non-legacy storage, the
 * document tree root. initViews loads every value from AppPreferences into the widgets. Tapping a
 * role card only changes profileType and the icons in memory. The save button validates the input,
 * writes every field, role included, reschedules the report and leaves through onBackPressed. When
 * the screen was opened for first-time setup, leaving goes on to the location list.
 */
package com.talnevex.android.hi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;

import com.talnevex.android.hi.widget.ProfileSettings;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;

public class SettingsActivity extends BaseMenuActivity {
    private CheckBox btSecureCheckBox, gpsCheckBox, barcodeCheckBox, removeHeaderCheckBox, reportEnabledCheckBox;
    private CheckBox reportMaxiboxCheckBox, reportExcludeManualCheckBox;
    private EditText reportAddressEdit, auditInMailEdit, reportTitleEdit, treeRootEdit;
    private ProfileSettings adminSettings, technicianSettings, loaderSettings;
    private RelativeLayout technicianProfileLayout, loaderProfileLayout, adminProfileLayout;
    private TimePicker timePicker;
    private AppCompatButton saveButton;
    private AppPreferences preferences;
    private Spinner decimalPositionSpinner;
    private ImageView adminIcon, technicianIcon, loaderIcon;
    private ImageView adminOpenIcon, technicianOpenIcon, loaderOpenIcon;
    // -86 administrator, -69 technician, -52 loader
    private byte profileType;
    /**
     * Set from the FIRST_SHOW_PROFILE extra that SplashActivity adds on first launch; it decides
     * where back and save lead.
     */
    private boolean firstShowProfile;

    @Override
    public void onBackPressed() {
        // SplashActivity finishes itself after starting this screen, so on first run the location
        // list is opened explicitly instead of just closing this screen.
        if(firstShowProfile){
            startActivity(new Intent(this, LocationListActivity.class));
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            firstShowProfile =bundle.getBoolean("FIRST_SHOW_PROFILE");
        }
        showMenu = false;
        initViews();
    }
    /**
     * Only the argument's visibility is checked. The panel that gets opened is the one for the
     * current profileType. Save passes the panel matching that role, so the invalid panel is the
     * one revealed. It does nothing when the panel is already visible or the role is none of the
     * three.
     */
    private void showProfileIfHidden(ProfileSettings profileSettings){
        if(profileSettings.getVisibility()==View.GONE){
            switch(profileType){
                case -86:
                    togglePanel(adminOpenIcon,(byte) -86);
                    break;
                case -69:
                    togglePanel(technicianOpenIcon,(byte) -69);
                    break;
                case -52:
                    togglePanel(loaderOpenIcon,(byte) -52);
                    break;
            }
        }
    }
    /**
     * Flips one role panel between GONE and VISIBLE and swaps the arrow icon to match: collapse
     * while open, expand while closed. A byte other than the three role codes leaves panel null
     * and nothing changes.
     */
    private void togglePanel(ImageView iv,byte profile){
        LinearLayout panel=null;
        switch(profile){
            case -86:
                panel=adminSettings;
                break;
            case -69:
                panel=technicianSettings;
                break;
            case -52:
                panel=loaderSettings;
                break;
        }
        if(panel!=null){
            if(panel.getVisibility()==View.GONE){
                panel.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.ic_action_collapse);
            }else{
                panel.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.ic_action_expand);
            }
        }
    }
    private void updateProfileIcons() {
        // At most one icon shows as "on". A stored role outside the three codes shows all three
        // "off".
        boolean isAdmin = profileType == -86;
        adminIcon.setImageResource(isAdmin ? R.drawable.profile_admin_on : R.drawable.profile_admin_off);
        boolean isTechnician = profileType == -69;
        technicianIcon.setImageResource(isTechnician ? R.drawable.profile_technician_on : R.drawable.profile_technician_off);
        boolean isLoader = profileType == -52;
        loaderIcon.setImageResource(isLoader ? R.drawable.profile_loader_on : R.drawable.profile_loader_off);
    }

    /**
     * The two report sub-options are enabled and drawn black only while reporting is checked,
     * otherwise greyed. It runs once at startup and on every toggle of the report checkbox.
     */
    private void updateReportOptions() {
        boolean isEnabled = reportEnabledCheckBox.isChecked();
        reportExcludeManualCheckBox.setEnabled(isEnabled);
        reportMaxiboxCheckBox.setEnabled(isEnabled);
        int color = isEnabled ? Color.BLACK : Color.LTGRAY;
        reportExcludeManualCheckBox.setTextColor(color);
        reportMaxiboxCheckBox.setTextColor(color);
    }

    @SuppressLint("NewApi")
    private void showTreeRootName() {
        // When no tree Uri is persisted, the field keeps whatever it showed before.
        Uri uri = getPersistedTreeUri();
        if(uri!=null){
            String root = FileUtils.decodeUrl(uri.getPath());
            // Shows only the text after the last colon of the decoded path, e.g.
            // "/tree/primary:Audit/Out" gives "Audit/Out". A path without a colon leaves the field
            // unchanged.
            if(root.contains(":")){
                String name = root.substring(root.lastIndexOf(":")+1);
                treeRootEdit.setText(name);
            }
        }
    }
    private void initViews() {
        // Preferences must be loaded before anything else here, since profileType and every widget
        // value below come from them.
        preferences = new AppPreferences(this);
        profileType = preferences.getRole();
        btSecureCheckBox = (CheckBox) findViewById(R.id.cb_btsecure);
        // treeRootEdit is only found and wired in this branch, so the tree root can be shown and
        // picked only when storage is not legacy.
        if(!DocumentManager.isLegacyStorage()){
            ViewGroup container = (ViewGroup) findViewById(R.id.treeRootContainer);
            container.setVisibility(View.VISIBLE);
            treeRootEdit = (EditText) findViewById(R.id.edit_tree_root);
            treeRootEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDocumentTree();
                }
            });
            showTreeRootName();
        }
        removeHeaderCheckBox = (CheckBox) findViewById(R.id.cb_remove_header);
        gpsCheckBox = (CheckBox) findViewById(R.id.cb_include_gps);
        barcodeCheckBox = (CheckBox) findViewById(R.id.cb_include_barcode);
        reportEnabledCheckBox = (CheckBox) findViewById(R.id.cb_report_enabled);
        reportAddressEdit = (EditText) findViewById(R.id.edit_report_address);
        auditInMailEdit = (EditText) findViewById(R.id.edit_audit_in_mail);
        reportTitleEdit = (EditText) findViewById(R.id.edit_report_title);
        reportMaxiboxCheckBox = (CheckBox) findViewById(R.id.cb_report_maxibox);
        reportExcludeManualCheckBox = (CheckBox) findViewById(R.id.cb_report_exclude_manual);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        adminIcon = (ImageView) findViewById(R.id.img_icon_administrator);
        adminProfileLayout = (RelativeLayout) findViewById(R.id.profile_administrator);
        // The role cards change only the in-memory role and icons. Nothing is written until save,
        // so leaving without saving keeps the stored role.
        adminProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileType = -86;
                updateProfileIcons();
            }
        });
        technicianIcon = (ImageView) findViewById(R.id.img_icon_technician);
        technicianProfileLayout = (RelativeLayout) findViewById(R.id.profile_technician);
        technicianProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileType = -69;
                updateProfileIcons();
            }
        });
        loaderIcon = (ImageView) findViewById(R.id.img_icon_loader);
        loaderProfileLayout = (RelativeLayout) findViewById(R.id.profile_loader);
        loaderProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileType = -52;
                updateProfileIcons();
            }
        });
        adminSettings = (ProfileSettings) findViewById(R.id.settingsAdmin);
        technicianSettings = (ProfileSettings) findViewById(R.id.settingsTechnician);
        loaderSettings = (ProfileSettings) findViewById(R.id.settingsLoader);
        adminOpenIcon = (ImageView) findViewById(R.id.imageViewOpenAdmin);
        // The arrow icons open or close any panel, independent of which role is selected.
        adminOpenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(adminOpenIcon,(byte) -86);
            }
        });
        technicianOpenIcon = (ImageView) findViewById(R.id.imageViewOpenTechnician);
        technicianOpenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(technicianOpenIcon,(byte) -69);
            }
        });
        loaderOpenIcon = (ImageView) findViewById(R.id.imageViewOpenLoader);
        loaderOpenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(loaderOpenIcon,(byte) -52);
            }
        });
        decimalPositionSpinner = (Spinner) findViewById(R.id.spinnerDecimalPosition);
        String[] decimalPositions = getResources().getStringArray(R.array.decimal_positions);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, decimalPositions);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        decimalPositionSpinner.setAdapter(spinnerArrayAdapter);
        // The stored decimal setting is used as an index into the decimal_positions array. It is
        // written back as the spinner position on save, so both sides must keep that array order.
        decimalPositionSpinner.setSelection(preferences.getDecimalPositions());
        saveButton = (AppCompatButton) findViewById(R.id.btn_save);
        // A state spec of {0} matches every view state, so the save button gets this one tint
        // whether pressed, focused or disabled.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.bluered_button_background)}
        );
        saveButton.setSupportBackgroundTintList(colorStateList);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the selected role's panel must be valid. A role outside the three codes
                // skips this check, yet all three panels are still saved below.
                switch(profileType){
                    case -86:
                        if(!adminSettings.isValid()){
                            showProfileIfHidden(adminSettings);
                            return;
                        }
                        break;
                    case -69:
                        if(!technicianSettings.isValid()){
                            showProfileIfHidden(technicianSettings);
                            return;
                        }
                        break;
                    case -52:
                        if(!loaderSettings.isValid()){
                            showProfileIfHidden(loaderSettings);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Checks run in order, and the first failure marks its field and returns before
                // anything is stored. The order is the role panel, then a non-empty audit-in-mail
                // count, then an integer from 1 to 100, then a report address when reporting is
                // on.
                String auditInMail = auditInMailEdit.getText().toString();
                if(auditInMail.isEmpty()){
                    auditInMailEdit.setError(SettingsActivity.this.getString(R.string.input_dialog_empty));
                    auditInMailEdit.requestFocus();
                    return;
                }
                int auditInMailValue = 0;
                try{
                    auditInMailValue = Integer.parseInt(auditInMail);
                }catch(Exception ex){
                    auditInMailEdit.setError(SettingsActivity.this.getString(R.string.audit_in_mail_invalid));
                    auditInMailEdit.requestFocus();
                    return;
                }
                // Both ends are inclusive: "1" and "100" pass, "0" and "101" are refused.
                if(auditInMailValue<1 || auditInMailValue>100){
                    auditInMailEdit.setError(SettingsActivity.this.getString(R.string.audit_in_mail_invalid));
                    auditInMailEdit.requestFocus();
                    return;
                }
                String address = reportAddressEdit.getText().toString();
                boolean isReportEnabled = reportEnabledCheckBox.isChecked();
                // An empty address is allowed while reporting is off and is then saved as empty.
                if(isReportEnabled && address.isEmpty()){
                    reportAddressEdit.setError(SettingsActivity.this.getString(R.string.input_dialog_empty));
                    reportAddressEdit.requestFocus();
                    return;
                }
                // Every profile is written, not just the selected one, so edits in the other
                // panels are kept too.
                preferences.setAPassword(adminSettings.getPassword());
                preferences.setAOperatorName(adminSettings.getOperator());
                preferences.setATerminalNumber(adminSettings.getTerminal());
                preferences.setTPassword(technicianSettings.getPassword());
                preferences.setTOperatorName(technicianSettings.getOperator());
                preferences.setTTerminalNumber(technicianSettings.getTerminal());
                preferences.setLPassword(loaderSettings.getPassword());
                preferences.setLOperatorName(loaderSettings.getOperator());
                preferences.setLTerminalNumber(loaderSettings.getTerminal());
                preferences.setBtSecure(btSecureCheckBox.isChecked());
                preferences.setIncludeGps(gpsCheckBox.isChecked());
                preferences.setIncludeBarcode(barcodeCheckBox.isChecked());
                preferences.setRemoveHeader(removeHeaderCheckBox.isChecked());
                preferences.setReportEnabled(isReportEnabled);
                preferences.setReportAddress(address);
                preferences.setAuditInMail(auditInMailValue);
                preferences.setReportTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                preferences.setReportTitle(reportTitleEdit.getText().toString());
                preferences.setReportIncludeMaxibox(reportMaxiboxCheckBox.isChecked());
                preferences.setReportExcludeManual(reportExcludeManualCheckBox.isChecked());
                preferences.setDecimalPositions(decimalPositionSpinner.getSelectedItemPosition());
                // Runs only after all report fields above, enabled flag, time, title and options,
                // have been written.
                MainApp.getInstance().reportScheduler.scheduleNextCheck();
                preferences.setRole(profileType);
                MainApp.getInstance().updateLocationState();
                // Leaving through onBackPressed means a first-run save goes on to the location
                // list, while a normal save returns to the previous screen.
                onBackPressed();
            }
        });
        btSecureCheckBox.setChecked(preferences.isBtSecure());
        gpsCheckBox.setChecked(preferences.isIncludeGps());
        barcodeCheckBox.setChecked(preferences.isIncludeBarcode());
        removeHeaderCheckBox.setChecked(preferences.isRemoveHeader());
        reportAddressEdit.setText(preferences.getReportAddress());
        reportEnabledCheckBox.setChecked(preferences.isReportEnabled());
        // The listener is attached after the saved state is restored, so restoring does not
        // trigger it; updateReportOptions is called explicitly below for the initial state.
        reportEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateReportOptions();
            }
        });
        // The count is written back as plain decimal text, the form the save check parses.
        auditInMailEdit.setText(String.format("%d", preferences.getAuditInMail()));
        timePicker.setCurrentHour(preferences.getReportH());
        timePicker.setCurrentMinute(preferences.getReportM());
        reportTitleEdit.setText(preferences.getReportTitle());
        reportMaxiboxCheckBox.setChecked(preferences.isReportIncludeMaxibox());
        reportExcludeManualCheckBox.setChecked(preferences.isReportExcludeManual());

        updateReportOptions();

        // Each panel gets its own role's stored password, operator name and terminal number.
        adminSettings.setValues(preferences.getAPassword(), preferences.getAOperatorName(), preferences.getATerminalNumber());
        technicianSettings.setValues(preferences.getTPassword(), preferences.getTOperatorName(), preferences.getTTerminalNumber());
        loaderSettings.setValues(preferences.getLPassword(), preferences.getLOperatorName(), preferences.getLTerminalNumber());
        updateProfileIcons();
    }

    @Override
    protected void onTreeUriGranted(Uri treeUri) {
        // Called when a tree is picked from the field above. The new root goes to DocumentManager
        // with true, and the displayed name is refreshed from the persisted Uri.
        DocumentManager.getInstance().initRoot(this, treeUri, true);
        showTreeRootName();
    }
}
