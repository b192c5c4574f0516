/*
 * Keeps two static maps keyed by address, one of StandInKit and one of StandInMachine; tests fill
 * them with put and putMachine and empty them with clear. Each time the app asks a BluetoothDevice
 * for an insecure RFCOMM socket, the shadowed method looks both maps up by the device's address
 * and attaches whatever it finds to the socket's far end. A machine at an address wins over a kit,
 * and putMachine always removes any kit there first.
 */
package com.talnevex.android.hi.kit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.Host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import host.kit.StandInKit;
import host.machine.StandInMachine;

/**
 * The air between the phone and the kits, for the tests and the start (register it with
 * {@code @Config(shadows = KitRadio.class)}). Robolectric shadows only the secure RFCOMM socket;
 * the insecure one that BluetoothLink opens is the framework's own BluetoothSocket, with a
 * ShadowBluetoothSocket whose pipes are its far end. This shadow lets the framework make that
 * socket, then hands the far end to the stand-in kit in range at the device's address; with none
 * in range the socket is closed, so connect fails as a page to an absent device does.
 */
@Implements(BluetoothDevice.class)
public class KitRadio extends ShadowBluetoothDevice {

    /**
     * Static, so entries outlive a test until clear runs.
     */
    private static final Map<String, StandInKit> IN_RANGE = new ConcurrentHashMap<>();
    private static final Map<String, StandInMachine> MACHINES = new ConcurrentHashMap<>();

    /**
     * The real device being shadowed; its address is the key into both maps.
     */
    @RealObject
    private BluetoothDevice device;

    /**
     * Bluetooth on, the phone paired with the kit at address, and the kit in range (null: nothing
     * answers there).
     */
    public static void put(String address, StandInKit kit) {
        // Bluetooth is enabled and the device bonded even for a null kit, so the app always sees a
        // paired device and any failure comes only when the socket connects.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED);
        if (kit == null) {
            IN_RANGE.remove(address);
        } else {
            IN_RANGE.put(address, kit);
        }
    }

    /**
     * Takes every kit and machine out of range, drops the app's link and forgets the app's state
     * (Host.reset). Tests that use the radio call it in @After.
     */
    public static void clear() {
        // The app's link is dropped first, then each kit is sent away, and only then are the maps
        // emptied and the host reset.
        ConnectionManager.getInstance().suspend();
        for (StandInKit kit : IN_RANGE.values()) {
            kit.goAway();
        }
        IN_RANGE.clear();
        MACHINES.clear();
        Host.reset();
    }

    /**
     * As put, with a vending machine answering DDCMP at address instead of a kit (null: none).
     */
    public static void putMachine(String address, StandInMachine machine) {
        // Removes any kit at the address while keeping it paired, so only the machine can answer
        // there.
        put(address, null);
        if (machine != null) {
            MACHINES.put(address, machine);
        } else {
            MACHINES.remove(address);
        }
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // @Direct calls the framework's own method instead of this shadow, which avoids recursion
        // and gives a socket with a ShadowBluetoothSocket behind it.
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        StandInKit kit = IN_RANGE.get(device.getAddress());
        StandInMachine machine = MACHINES.get(device.getAddress());
        // The shadow's output sink carries what the app writes, and its input feeder supplies what
        // the app reads.
        ShadowBluetoothSocket farEnd = Shadow.extract(socket);
        if (machine != null) {
            machine.attach(farEnd.getOutputStreamSink(), farEnd.getInputStreamFeeder());
        } else if (kit == null) {
            // Closing the socket before the app connects makes connect fail, as with no device in
            // range.
            socket.close();
        } else {
            kit.attach(farEnd.getOutputStreamSink(), farEnd.getInputStreamFeeder());
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
