/*
 * Mutable holder exposing one BluetoothDevice through a public field.
 */
package app.model;

import android.bluetooth.BluetoothDevice;

public class DeviceHolder {
    public BluetoothDevice device;
}
