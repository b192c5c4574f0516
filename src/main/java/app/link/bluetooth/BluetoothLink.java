/*
 * Connects to a Bluetooth device over an insecure RFCOMM socket and moves bytes through its
 * streams for DeviceLink. init must first obtain a BluetoothAdapter; connect then opens the socket
 * and keeps its input and output streams, which the read, write, available and clear methods all
 * use. State moves from idle to connecting to connected, with each step passed to onStateChanged,
 * and disconnect closes the socket and returns to idle.
 */
package app.link.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.link.DeviceLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothLink
        extends DeviceLink {
    // Debugging
    private static final String LOG_TAG = "a";

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 5;

    /**
     * Result codes for onTransfer: readBuffer uses the upload set and the write methods use the
     * download set, so 0 and 1 mean success and failure in both.
     */
    private static final int UPLOAD_SUCCESS = 0;
    private static final int UPLOAD_FAILED = 1;
    private static final int UPLOAD_TIMEOUT = 2;
    private static final int DOWNLOAD_SUCCESS = 0;
    private static final int DOWNLOAD_FAILED = 1;

    // Attributes
    private BluetoothDevice device;

    private BluetoothManager manager;

    private BluetoothAdapter adapter;

    private BluetoothServerSocket serverSocket;

    private BluetoothSocket socket;

    private InputStream input;

    private OutputStream output;

    private int state = STATE_IDLE;

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothLink() {
    }

    public boolean connect(String address) {
        this.state = STATE_IDLE;
        if ((this.adapter == null) || (address == null)) {
            Log.w(LOG_TAG, "Connect - BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        this.device = this.adapter.getRemoteDevice(address);
        if (this.device == null) {
            Log.w(LOG_TAG, "Connect - Device not found.  Unable to connect.");
            return false;
        }

        this.state = STATE_CONNECTING;
        onStateChanged(state);

        // A creation failure is only logged and leaves the socket null, and the check below turns
        // that into a false return.
        try {
            this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Connect - Failed to create socket: " + ex.toString());
        }

        if (this.socket == null) {
            disconnect();
            return false;
        }

        // Up to six connect attempts run back to back with no delay, the first try plus five
        // retries, and the sixth failure calls disconnect and returns false.
        int retryCount = 0;
        while (true) {
            try {
                this.socket.connect();
                break;
            } catch (IOException ex) {
                if (retryCount < 5) {
                    Log.w(LOG_TAG, "Connect - Failed to connect. Retrying: " + ex.toString());
                    retryCount++;
                } else {
                    Log.w(LOG_TAG, "Connect - Failed to connect: " + ex.toString());
                    disconnect();
                    return false;
                }
            }
        }
        Log.w(LOG_TAG, "Connect - Connected");
        // Streams are fetched only after the socket connects, and a failure here closes the socket
        // through disconnect so no half-open link is kept.
        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
            if (this.input.markSupported()) {
                Log.w(LOG_TAG, "Connect - InputStream mark supported");
            }
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Connect - Unable to get input/output stream: " + ex.toString());
            disconnect();
            return false;
        }
        this.state = STATE_CONNECTED;
        onStateChanged(state);
        return true;
    }

    @Override
    public void release() {
        // Nothing is released when no socket is held; otherwise the device, sockets and adapter
        // are dropped before the base class clears its context and handler.
        if (this.socket == null) {
            return;
        }
        this.device = null;

        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException ex) {
            }
        }
        this.socket = null;
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (IOException ex) {
        }
        this.serverSocket = null;
        this.adapter = null;

        super.release();
    }

    @Override
    public void disconnect() {
        if ((this.adapter == null) || (this.socket == null)) {
            Log.w(LOG_TAG, "Disconnect - BluetoothAdapter not initialized");
            return;
        }
        try {
            this.socket.close();
            Log.w(LOG_TAG, "Disconnect - Disconnected");
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Disconnect - Failed to close the bluetooth socket.");
        }
        // Streams and socket are nulled even if close threw, so the link is left idle with no
        // socket or streams whatever close did.
        this.output = null;
        this.input = null;
        this.socket = null;

        this.state = STATE_IDLE;
        onStateChanged(state);
    }

    public int available() {
        try {
            return this.input.available();
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Failed to get available data length.");
        }
        return 0;
    }

    @Override
    public void clearReadBuffer() {
        try {
            int skipLength;
            // Skipping repeats until available reports nothing, because one skip may discard fewer
            // bytes than asked; bytes that arrive during the loop are skipped too.
            while ((skipLength = this.input.available()) > 0) {
                this.input.skip(skipLength);
            }
        } catch (IOException ex) {
            Log.w(LOG_TAG, "ClearReadBuffer - Unable to clear input stream: " + ex.toString());
        }
    }

    /**
     * super.init runs first because the API 18 path looks up BLUETOOTH_SERVICE through the stored
     * Context; the manager is cached across calls, while the adapter is read again on every call.
     */
    public boolean init(Context context, Handler h) {
        super.init(context, h);

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            if (this.adapter == null) {
                Log.e(LOG_TAG, "Init - Unable to obtain a BluetoothAdapter.");
                return false;
            }
        } else {
            if (this.manager == null) {
                this.manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (this.manager == null) {
                    Log.e(LOG_TAG, "Init - Unable to initialize BluetoothManager.");
                    return false;
                }
            }

            this.adapter = this.manager.getAdapter();
            if (this.adapter == null) {
                Log.e(LOG_TAG, "Init - Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

        return true;
    }

    /**
     * Polls the input stream without sleeping until buff is full or timeoutMs has passed on the
     * uptime clock, and each pass reads at most what is available and never past the end of buff.
     * Example: for a 10-byte buff, timeoutMs 500 and 6 bytes arriving, the loop spins for 500 ms,
     * reports UPLOAD_TIMEOUT and returns 6. An IOException reports UPLOAD_FAILED with null and
     * returns -1. With timeoutMs 0 the loop still runs once.
     */
    public int readBuffer(byte[] buff, long timeoutMs) {
        int count = 0;

        long timeOutUnit = timeoutMs / 50L;
        long totalTime = SystemClock.uptimeMillis() + timeoutMs;

        try {
            long now;
            do {
                int localCount = this.input.available();
                if (localCount > 0) {
                    if (localCount > buff.length - count) {
                        localCount = buff.length - count;
                    }
                    // read may give fewer bytes than asked, or -1 at the end of the stream.
                    localCount = this.input.read(buff, count, localCount);
                    if (localCount > 0) count += localCount;
                }
                now = SystemClock.uptimeMillis();
                // The full check runs after every pass, so a zero-length buff returns 0 as a
                // success on the first pass.
                if (count == buff.length) {
                    onTransfer(0x01, 0, UPLOAD_SUCCESS, buff);
                    return count;
                }
            } while (now < totalTime);

            onTransfer(0x01, 0, UPLOAD_TIMEOUT, buff);

            return count;
        } catch (IOException e) {
            Log.w(LOG_TAG, "ReadBuffWaiting - Failed to read buffer.");
            onTransfer(0x01, 0, UPLOAD_FAILED, null);

            return -1;
        }
    }

    /**
     * The success notice is sent after the write but before the flush, so a failing flush follows
     * it with DOWNLOAD_FAILED and a false return.
     */
    public boolean writeBuffer(byte[] buff) {
        try {
            this.output.write(buff);
            onTransfer(0x00, 0, DOWNLOAD_SUCCESS, buff);
            this.output.flush();
            return true;
        } catch (IOException e) {
            Log.w(LOG_TAG, "WriteBuff - Failed to write buffer.");
            onTransfer(0x00, 0, DOWNLOAD_FAILED, null);
        }
        return false;
    }

    /**
     * Each array is written and reported in order, with one flush at the end; if a write fails
     * partway, the earlier arrays stay reported as successful and a single failure notice follows.
     */
    public boolean writeBuffers(byte[][] buff) {
        try {
            for (int i = 0; i < buff.length; i++) {
                this.output.write(buff[i]);
                onTransfer(0x00, 0, DOWNLOAD_SUCCESS, buff[i]);
            }
            this.output.flush();
            return true;
        } catch (IOException e) {
            Log.w(LOG_TAG, "WriteBuff - Failed to write buffer.");
            onTransfer(0x00, 0, DOWNLOAD_FAILED, null);
        }
        return false;
    }
}
