/*
 * Shows one location's details form together with the machines stored for it, and connects to a
 * tapped machine over Bluetooth. Two cursor loaders, 1300 for the location row and 1200 for its
 * machines, both filter on the repository's current location id and feed the form fields and
 * MachineAdapter through onLoadFinished. The form switches between editable inputs and read-only
 * labels, and saving goes through LocationRepository. Between onResume and onPause the activity
 * listens on a broadcast receiver and on EventBus: discovery results update machine visibility and
 * reload the list, and connection events open the macro functions screen.
 */
package com.talnevex.android.hi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.device.bluetooth.connection.ConnectionManager;
import app.model.Connected;
import com.device.bluetooth.connection.events.Connecting;
import app.model.DeviceHolder;
import app.model.ConnectFailed;

import com.talnevex.android.hi.adapter.MachineAdapter;
import com.talnevex.android.hi.database.Provider;
import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.locations.LocationRecord;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.locations.MachineOptionsDialog;
import com.talnevex.android.hi.util.Logger;
import com.talnevex.android.hi.widget.DetailLocation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Serves as its own loader callback, as the listener for dialog buttons, and as the handler for
 * machine deletion, so the dialogs and loaders it starts report back to the methods below.
 */
public class LocationDetailActivity extends BaseMenuActivity implements LoaderManager.LoaderCallbacks<Cursor>, ButtonDialogFragment.ActionListener, MachineOptionsDialog.MachineDeleteListener {

    /**
     * These are the keys used in the instance-state bundle. onSaveInstanceState writes each one
     * and onCreate reads it back on recreation.
     */
    private final static String INSERT_NEW_LOCATION = "INSERT_NEW_LOCATION";
    private final static String NAME_LOCATION = "NAME_LOCATION";
    private final static String EDIT = "EDIT";
    private final static String VISIBLE_NAME = "visible_name";
    private final static String DEPARTMENT = "DEPARTMENT";
    private final static String ADDRESS = "ADDRESS";
    private final static String CAP = "CAP";
    private final static String PROVINCE = "PROVINCE";
    private final static String NOTES = "NOTES";
    private final static String LOCATION_ID = "LOCATION_ID";
    /**
     * Shared by showConnectingDialog and dismissConnectionDialog, so the bonding dialog can be
     * looked up and dismissed later without keeping a reference to it.
     */
    private final static String GENERIC_DIALOG_TAG = "generic_dialog";
    /**
     * True while the location does not exist in storage yet. It picks the title, hides the edit
     * menu item, and is passed to the repository so the save inserts instead of updating.
     */
    private boolean insertNewLocation;
    /**
     * Starts false, so the details box opens collapsed. It is not put in the saved state, so it
     * collapses again after recreation.
     */
    private boolean detailsExpanded;
    /**
     * Set only when onCreate restores from a bundle. The next location result is then skipped
     * once, and the flag is cleared.
     */
    private boolean fieldsRestored;
    private EditText nameInput, departmentInput, addressInput, capInput, provinceInput, notesInput;
    private TextView nameLabel, departmentLabel, addressLabel, capLabel, provinceLabel, notesLabel;
    private MenuItem editMenuItem;
    private AppCompatButton assignKitButton, saveButton;
    private ImageView adminToggle;
    private ListView machineList;
    private TextView noMachineText;
    private MachineAdapter machineAdapter;
    private String locationKey;
    private String locationName, department, address, cap, province, notes;
    /**
     * The initial true is always replaced in onCreate, either by insertNewLocation or by the saved
     * flag.
     */
    private boolean editMode = true;
    private DetailLocation detailsBox;
    /**
     * Written to and read from the saved state only; nothing in this class adds names to it.
     */
    private ArrayList<String> visibleNames;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The dialog opened for a Connecting event. It is kept here so onPause can dismiss it, because
     * it is shown without a tag.
     */
    private ButtonDialogFragment genericDialog;
    /**
     * Copied into the LocationRecord on save. onCreate, onPositiveClick and the location loader
     * all set it.
     */
    private long locationId;
    /**
     * The machine whose bond is being created on Android 12 and later. While it is non-null, bond
     * broadcasts with a matching address finish or abandon the connection.
     */
    private Machine pendingDevice;
    /**
     * The last machine the user tapped. It is kept so that a failed bond or connection can still
     * open the machine screens for it.
     */
    private Machine tappedMachine;
    /**
     * Registered in onResume for three actions and unregistered in onPause, so it only runs while
     * the activity is in the foreground.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onDeviceFound(device);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                // This completes the enable() call made in onResume: scanning begins only once the
                // adapter reports it is on.
                if (state == BluetoothAdapter.STATE_ON) {
                    startScan();
                }

            } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && pendingDevice != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond broadcasts arrive for every device, so only the device this screen is
                // bonding is handled.
                if(device.getAddress().equals(pendingDevice.getAddress())) {
                    int state = device.getBondState();
                    Logger.info("Bond State: " + state);
                    // Once bonded, the connection that connectToDevice postponed goes ahead.
                    // Clearing pendingDevice stops later broadcasts from connecting a second time;
                    // BOND_BONDING states fall through untouched.
                    if(state == BluetoothDevice.BOND_BONDED) {
                        dismissConnectionDialog();
                        ConnectionManager.getInstance().connect(pendingDevice);
                        pendingDevice = null;
                    } else if(state == BluetoothDevice.BOND_NONE) {
                        dismissConnectionDialog();
                        pendingDevice = null;
                        onBondLost();
                    }
                }
            }
        }
    };

    private void openScanScreen() {
        startActivity(new Intent(this, ScanDeviceActivity.class));
    }

    /**
     * Any running discovery is cancelled first, so every call starts a fresh scan.
     */
    private void startScan() {
        cancelDiscovery();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * The SDK check matches isAndroid12OrHigher, the only path on which showConnectingDialog is
     * called. On older versions there is no such dialog to close.
     */
    private void dismissConnectionDialog() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            ButtonDialogFragment frag = (ButtonDialogFragment) getSupportFragmentManager().findFragmentByTag(GENERIC_DIALOG_TAG);
            if (frag != null) {
                frag.dismiss();
            }
        }
    }

    /**
     * The start_log extra is true only after a Connected event; the offline path through
     * onBondLost passes false.
     */
    private void openMacroFunctions(boolean logRequest) {
        Intent i = new Intent(getApplicationContext(), MacroFunctionsActivity.class);
        i.putExtra("start_log", logRequest);
        startActivity(i);
    }

    /**
     * On API 31 and later (SDK_INT above R), an unbonded device is bonded before connecting, and
     * the receiver connects once the bond completes. On older versions, or for a device that is
     * already bonded, it connects at once.
     */
    private void connectToDevice(Machine device) {
        tappedMachine = device;
        if (isAndroid12OrHigher()) {
            BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            if (btDevice != null) {
                int state = btDevice.getBondState();
                if (state == BluetoothDevice.BOND_NONE) {
                    btDevice.createBond();
                    showConnectingDialog();
                    pendingDevice = device;
                    return;
                } else if (state == BluetoothDevice.BOND_BONDING) {
                    return;
                }
            }
        }
        ConnectionManager.getInstance().connect(device);
    }

    /**
     * Devices that report no name are skipped, because the repository keys addresses and
     * visibility by name. Bonded devices are marked VISIBLE_BONDED and the others VISIBLE.
     */
    private void onDeviceFound(BluetoothDevice device) {
        if(device.getName() != null) {
            Logger.info("Found In Range: " + device.getName());
            Machine.MachineVisibility visibility = (device.getBondState() == BluetoothDevice.BOND_BONDED) ? Machine.MachineVisibility.VISIBLE_BONDED : Machine.MachineVisibility.VISIBLE;
            LocationRepository.getInstance().updateAddress(device.getName(), device.getAddress(), this);
            LocationRepository.getInstance().putVisibility(device.getName(), visibility);
            // Reloading the machine list lets the adapter's status sort pick up the new
            // visibility.
            loadDevices();
        }
    }

    /**
     * The machine screens then open with no link: the tapped machine is the current one and is
     * not active, so they show it offline instead of closing.
     */
    private void prepareMacroFunctions() {
        LocationRepository.getInstance().setMachine(tappedMachine);
        LocationRepository.getInstance().setActive(false);
    }

    private void onBondLost() {
        prepareMacroFunctions();
        openMacroFunctions(false);
    }

    private void showConnectingDialog() {
        ButtonDialogFragment frag = DialogFactory.createSimpleMessageDialog(getString(R.string.connection_title), getString(R.string.connecting));
        frag.show(getSupportFragmentManager(), GENERIC_DIALOG_TAG);
    }

    /**
     * Restart, not init, so the machine query runs again even when a loader with id 1200 already
     * exists.
     */
    private void loadDevices() {
        getSupportLoaderManager().restartLoader(1200, null, this);
    }

    /**
     * Returns -3 when the name is empty, without calling the repository. Otherwise it returns the
     * repository's code, where 1 means success, -2 a name error and -1 a save error; any other
     * value is returned without a toast.
     */
    private int saveLocation(boolean fromSaveButton) {
        LocationRecord mLocation = new LocationRecord();
        mLocation.id = locationId;
        mLocation.folderName = nameInput.getText().toString();
        mLocation.department = departmentInput.getText().toString();
        mLocation.address = addressInput.getText().toString();
        mLocation.cap = capInput.getText().toString();
        mLocation.province = provinceInput.getText().toString();
        mLocation.notes = notesInput.getText().toString();
        if (mLocation.folderName.isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.dialog_location_name_missing_name, Toast.LENGTH_LONG).show();
            return -3;
        }
        int result = LocationRepository.getInstance().saveLocation(this, insertNewLocation, mLocation);
        if (result == 1) {
            Toast.makeText(getBaseContext(), R.string.location_save_success, Toast.LENGTH_LONG).show();
            // Only the save button closes the screen. onPositiveClick passes false so it can go on
            // to the scan screen.
            if (fromSaveButton) {
                finish();
            }
        } else if (result == -2) {
            Toast.makeText(getBaseContext(), R.string.dialog_location_name_error, Toast.LENGTH_LONG).show();
        } else if (result == -1) {
            Toast.makeText(getBaseContext(), R.string.location_save_error, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Build.VERSION_CODES.R is API 30, so this is true from API 31 on.
     */
    private boolean isAndroid12OrHigher() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
    }

    private void updateDetailsBox() {
        detailsBox.setVisibility(detailsExpanded ? View.VISIBLE : View.GONE);
        adminToggle.setImageResource(detailsExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
    }

    private void cancelDiscovery() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Each field has an EditText shown in edit mode and a TextView shown otherwise. INVISIBLE
     * rather than GONE keeps the layout the same size in both modes. Both views get the stored
     * value, so text typed but not saved is replaced by that value on every call.
     */
    private void updateEditFields() {
        nameInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        nameLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        nameInput.setText(locationName);
        nameLabel.setText(locationName);

        departmentInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        departmentLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        departmentInput.setText(department);
        departmentLabel.setText(department);

        addressInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        addressLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        addressInput.setText(address);
        addressLabel.setText(address);

        capInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        capLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        capInput.setText(cap);
        capLabel.setText(cap);

        provinceInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        provinceLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        provinceInput.setText(province);
        provinceLabel.setText(province);

        notesInput.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        notesLabel.setVisibility(!editMode ? View.VISIBLE : View.INVISIBLE);
        notesInput.setText(notes);
        notesLabel.setText(notes);

        // Until onCreateOptionsMenu runs the menu item is null, which is why that method calls
        // this again.
        saveButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (editMenuItem != null) {
            editMenuItem.setVisible(!insertNewLocation && !editMode);
        }
    }

    /**
     * The list is sized to fit all rows, with room for at least one. For example, with an item
     * height of 72 px, a 2 px divider and 3 machines, 72*3 + 2*2 = 220. With no machines it is
     * 72*1 + 0 = 72, and the no-machine text fills that space instead.
     */
    private void updateListHeight() {
        int visibleSize = machineAdapter.getCount();
        int listHeight = ((int) getResources().getDimension(R.dimen.item_machine_height) * Math.max(visibleSize, 1)) + (machineList.getDividerHeight() * Math.max(0, visibleSize-1));
        machineList.getLayoutParams().height = listHeight;
        noMachineText.getLayoutParams().height = listHeight;
        noMachineText.setVisibility(visibleSize == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {

        nameInput = findViewById(R.id.edt_name_location);
        nameLabel = findViewById(R.id.txt_name_location);
        departmentInput = findViewById(R.id.edt_department);
        departmentLabel = findViewById(R.id.txt_department);
        addressInput = findViewById(R.id.edt_address);
        addressLabel = findViewById(R.id.txt_address);
        capInput = findViewById(R.id.edt_cap);
        capLabel = findViewById(R.id.txt_cap);
        provinceInput = findViewById(R.id.edt_province);
        provinceLabel = findViewById(R.id.txt_province);
        notesInput = findViewById(R.id.edt_notes);
        notesLabel = findViewById(R.id.txt_notes);

        // Starts with no cursor; the 1200 loader fills it through loadFromCursor.
        machineAdapter = new MachineAdapter(this, null, null);
        machineAdapter.setSortByStatus(true);
        machineList = findViewById(R.id.list_locations);
        machineList.setAdapter(machineAdapter);
        machineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                Machine item = machineAdapter.getItem(position);
                // A machine with an empty address cannot be connected, so only a toast is shown.
                // Discovery is stopped before connecting, since an ongoing scan slows a Bluetooth
                // connection attempt.
                if (!item.getAddress().isEmpty()) {
                    cancelDiscovery();
                    connectToDevice(item);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.invalid_address), Toast.LENGTH_SHORT).show();
                }
            }
        });
        noMachineText = findViewById(R.id.textViewNoMachine);
        // Sizes the empty list and shows the no-machine text until the first machine result
        // arrives.
        updateListHeight();
        machineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no click follows it. A delete chosen
                // in the dialog comes back through onDelete.
                MachineOptionsDialog dialog = MachineOptionsDialog.newInstance(machineAdapter.getItem(position));
                dialog.show(getSupportFragmentManager(), "MachineOptionsDialog");
                return true;
            }
        });

        detailsBox = findViewById(R.id.details_box);
        adminToggle = findViewById(R.id.imageViewOpenAdmin);
        adminToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsExpanded = !detailsExpanded;
                updateDetailsBox();
            }
        });

        assignKitButton = findViewById(R.id.btn_assign_kit_bluered);
        assignKitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the user is first asked to save, and the answer arrives in
                // onPositiveClick. Otherwise the scan screen opens at once.
                if (editMode) {
                    ButtonDialogFragment frag = DialogFactory.createSaveBeforeBluetoothDialog(LocationDetailActivity.this);
                    frag.show(getSupportFragmentManager(), "CURRENT_FRAGMENT");
                } else {
                    openScanScreen();
                }
            }
        });
        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocation(true);
            }
        });

        // The list has one entry, so both buttons get the same tint whatever state they are in.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{0}
                },
                new int[] {
                        getResources().getColor(R.color.bluered_button_background)
                }

        );
        saveButton.setSupportBackgroundTintList(csl);
        assignKitButton.setSupportBackgroundTintList(csl);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        machineAdapter.loadFromCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A loader can deliver the same cursor again, so it is rewound before it is read.
        if (data != null) {
            data.moveToPosition(-1);
            if(loader.getId() == 1200) {
                machineAdapter.loadFromCursor(data);
                updateListHeight();

            } else if (loader.getId() == 1300) {
                // The first result after a recreation would overwrite the restored typed text.
                if (fieldsRestored) {
                    fieldsRestored = false;
                    return;
                }
                // The selection is on _id, so normally one row matches. If several rows match, the
                // last row's values stay.
                while (data.moveToNext()) {
                    locationId = data.getLong(data.getColumnIndex("_id"));
                    locationName = data.getString(data.getColumnIndex("folder_name"));
                    department = data.getString(data.getColumnIndex("department"));
                    address = data.getString(data.getColumnIndex("address"));
                    cap = data.getString(data.getColumnIndex("cap"));
                    province = data.getString(data.getColumnIndex("province"));
                    notes = data.getString(data.getColumnIndex("notes"));
                    updateEditFields();
                }
            }
        }
    }

    @Override
    public void onPositiveClick(int requestCode, String extra) {
        // After a successful save the location exists, so later saves update instead of insert.
        // The form leaves edit mode before the scan screen opens; reloading the saved location
        // redraws it that way.
        if (requestCode == 102010) {
            // Nothing changes when the save fails; the form stays in edit mode and the scan screen
            // does not open.
            if (saveLocation(false) == 1) {
                insertNewLocation = false;
                locationId = LocationRepository.getInstance().getLocationId();
                editMode = false;
                getSupportLoaderManager().restartLoader(1300, null, this);
                openScanScreen();
            }
        }
    }

    @Override
    public void onNegativeClick(int requestCode) { }

    @Override
    public void onNeutralClick(int requestCode) { }

    @Override
    public void onDelete(Machine machine) {
        // Deletion is left entirely to the repository, which receives this activity as its
        // context.
        LocationRepository.getInstance().deleteMachine(machine, this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        // The repository's current folder name is used to check whether this location already
        // exists.
        locationKey = LocationRepository.getInstance().getFolderName();
        // On a fresh start the repository decides whether this is a new location, and a new one
        // opens in edit mode. On recreation the typed text and flags come back from
        // onSaveInstanceState, and the location loader's next result is not let over them.
        if (savedInstanceState == null) {
            locationId = LocationRepository.getInstance().getLocationId();
            insertNewLocation = !LocationRepository.getInstance().hasLocation(this, locationKey);
            // A new location opens editable, and an existing one opens read-only.
            editMode = insertNewLocation;
            visibleNames = new ArrayList<>();
        } else {
            visibleNames = savedInstanceState.getStringArrayList(VISIBLE_NAME);
            locationName = savedInstanceState.getString(NAME_LOCATION);
            department = savedInstanceState.getString(DEPARTMENT);
            address = savedInstanceState.getString(ADDRESS);
            cap = savedInstanceState.getString(CAP);
            province = savedInstanceState.getString(PROVINCE);
            notes = savedInstanceState.getString(NOTES);
            editMode = savedInstanceState.getBoolean(EDIT);
            insertNewLocation = savedInstanceState.getBoolean(INSERT_NEW_LOCATION);
            locationId = savedInstanceState.getLong(LOCATION_ID);
            fieldsRestored = true;
        }

        if (insertNewLocation) {
            this.setTitle(R.string.title_activity_new_location);
        } else {
            this.setTitle(R.string.location_detail_location);
        }
        // The views must exist before updateDetailsBox and updateEditFields touch them. The
        // loaders start afterwards, so their results find the views bound.
        bindViews();
        updateDetailsBox();
        updateEditFields();
        // initLoader reuses a loader that survived recreation, which may deliver its last result
        // again right away.
        getSupportLoaderManager().initLoader(1300, null, this);
        getSupportLoaderManager().initLoader(1200, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_location, menu);
        editMenuItem = menu.findItem(R.id.action_edit_location);
        updateEditFields();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem action) {
        if (action.getItemId() == R.id.action_edit_location) {
            // Switching modes also resets the inputs to the stored values, through
            // updateEditFields.
            editMode = !editMode;
            updateEditFields();
            return true;
        }
        return super.onOptionsItemSelected(action);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything registered or started in onResume is undone here, and the visibility marks
        // are cleared so stale scan results are not shown on return.
        EventBus.getDefault().unregister(this);
        if (genericDialog != null) {
            genericDialog.dismiss();
            genericDialog = null;
        }
        cancelDiscovery();
        dismissConnectionDialog();
        unregisterReceiver(bondReceiver);
        LocationRepository.getInstance().clearVisibilities();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // If the adapter is off it is switched on, and the receiver starts the scan on STATE_ON;
        // if it is on, the scan starts right away. A device with no adapter skips both.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(bondReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        if (bluetoothAdapter != null) {
            if(!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        b.putStringArrayList(VISIBLE_NAME, visibleNames);
        // The current input text is saved, not the loaded values, so unsaved edits survive
        // recreation.
        b.putString(NAME_LOCATION, nameInput.getText().toString());
        b.putString(DEPARTMENT, departmentInput.getText().toString());
        b.putString(ADDRESS, addressInput.getText().toString());
        b.putString(CAP, capInput.getText().toString());
        b.putString(PROVINCE, provinceInput.getText().toString());
        b.putString(NOTES, notesInput.getText().toString());
        b.putBoolean(EDIT, editMode);
        b.putLong(LOCATION_ID, locationId);
        b.putBoolean(INSERT_NEW_LOCATION, insertNewLocation);
        super.onSaveInstanceState(b);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1300) {
            // Both selections use the repository's location id, not the locationId field. For id 5
            // this one reads "_id = 5".
            String condition = "_id = " + LocationRepository.getInstance().getLocationId();
            return new CursorLoader(this, Provider.LOCATION_URI, null, condition, null, null);
        } else if (id == 1200) {
            String condition = "location_id = " + LocationRepository.getInstance().getLocationId();
            // Machines are sorted by name, ignoring case.
            return new  CursorLoader(this, Provider.MACHINE_URI, null, condition, null, "name COLLATE NOCASE ASC");
        }
        // Any other id gets no loader.
        return null;
    }

    /**
     * Shown with a null tag, so dismissConnectionDialog cannot find it; onPause closes it through
     * genericDialog.
     */
    public void onEvent(Connecting event) {
        genericDialog = DialogFactory.createSimpleMessageDialog(getString(R.string.connection_title), getString(R.string.connecting));
        genericDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * A ConnectFailed event is handled like a lost bond. A Connected event opens macro functions
     * with a log request.
     */
    public void onEvent(ConnectFailed event) {
        onBondLost();
    }

    public void onEvent(Connected event) {
        openMacroFunctions(true);
    }

    /**
     * This EventBus runs onEvent handlers on the posting thread, so the work moves to the UI
     * thread before it touches the repository, the loaders and the views.
     */
    public void onEvent(DeviceHolder event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDeviceFound(event.device);
            }
        });
    }

}
