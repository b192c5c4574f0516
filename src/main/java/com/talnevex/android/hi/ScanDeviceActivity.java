package com.talnevex.android.hi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnevex.android.hi.adapter.MachineAdapter;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;

/**
 * Lists the Bluetooth kits found by discovery. Choosing one stores it as a machine of the current
 * location and returns to the location screen.
 */
public class ScanDeviceActivity extends BaseMenuActivity {

    private MachineAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Machines are kept by name, so a device with no name is skipped.
                if (device.getName() != null) {
                    deviceAdapter.addMachine(new Machine(device.getName(), device.getAddress()));
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth was off and has been switched on by onResume.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    startScan();
                }
            }
        }
    };

    private void startScan() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * The kit is stored under the repository's current location, and its folders under that
     * location's folder.
     */
    private void assignKit(Machine device) {
        device.locationFolder = LocationRepository.getInstance().getFolderName();
        LocationRepository.getInstance().saveMachine(device, this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        setTitle(R.string.title_activity_scan_device);

        deviceAdapter = new MachineAdapter(this, null, null);
        deviceAdapter.setRadioMode(true);
        ListView deviceList = findViewById(R.id.list_devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                assignKit(deviceAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery slows down Bluetooth connections, so it stops when the screen is left.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(discoveryReceiver);
    }
}
