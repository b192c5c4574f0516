/*
 * Runs a serial exchange over a USB device's CDC Data interface behind the DeviceLink calls. init
 * fetches the UsbManager; connect looks the device up by name, picks the bulk endpoints, claims
 * the interface and sets the line coding; the transfer methods then move bytes over those
 * endpoints. available, readBuffer and clearReadBuffer all change readBufferLength and the shared
 * readBuffer staging area, so they must not run at the same time on different threads. connect
 * must succeed before any transfer method is called, because those methods use usbConnection and
 * the endpoints directly.
 */
package app.link.bluetooth;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

import app.link.DeviceLink;
import app.util.BufferRegistry;

/**
 * USB serial link with the same DeviceLink interface. connectionState reuses BluetoothProfile
 * values, with 5 meaning ready. Incoming bytes are staged in readBuffer (1024 bytes), and the
 * first readBufferLength bytes are valid.
 */
public class UsbLink extends DeviceLink {
	private static final String logTag = "d";
	private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbConnection;
	private UsbEndpoint writeEndpoint;
	private UsbEndpoint readEndpoint;
	private byte[] readBuffer = new byte[1024];
	private int readBufferLength = 0;
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * bmRequestType 0x21 means host to device, class request, interface recipient.
	 */
	private static final int TRANS_HOST_TO_DEVICE = 0x21;

	@Override
	public void release() {
		if (usbManager != null) {
			usbManager = null;
		}
		writeEndpoint = null;
		readEndpoint = null;
		usbInterface = null;
		super.release();
	}

	/**
	 * Always returns true. The endpoints and interface are cleared so that a later connect starts
	 * from nothing.
	 */
	@Override
	public boolean init(Context context, Handler handler) {
		super.init(context, handler);

		usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		writeEndpoint = null;
		readEndpoint = null;
		usbInterface = null;

		return true;
	}

	/**
	 * On success connectionState goes from DISCONNECTED to CONNECTING to 5, with onStateChanged
	 * called for the last two. Each failure after the device lookup returns false without a
	 * further state callback.
	 */
	@Override
	public boolean connect(final String deviceName) {
		writeEndpoint = null;
		readEndpoint = null;
		usbInterface = null;
		// Reset before the lookup so that a failed search leaves the state disconnected.
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		usbDevice = findDevice(deviceName);

		if (usbDevice == null) {
			Log.w(logTag, "Connect - Device not found.  Unable to connect.");
			return false;
		}
		connectionState = BluetoothProfile.STATE_CONNECTING;
		onStateChanged(connectionState);

		for (int ifIterator = 0; ifIterator < usbDevice.getInterfaceCount(); ifIterator++) {
			// Class 10 is CDC Data. If several match, the last interface and the last bulk OUT and
			// IN endpoints found are used.
			if (usbDevice.getInterface(ifIterator).getInterfaceClass() == 10) { // Get Serial Port
				usbInterface = usbDevice.getInterface(ifIterator);
				for (int ifEpIterator = 0; ifEpIterator < usbInterface.getEndpointCount(); ifEpIterator++) {
					if (usbInterface.getEndpoint(ifEpIterator).getDirection() == UsbConstants.USB_DIR_OUT
							&& usbInterface.getEndpoint(ifEpIterator).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						writeEndpoint = usbInterface.getEndpoint(ifEpIterator);
					}
					if (usbInterface.getEndpoint(ifEpIterator).getDirection() == UsbConstants.USB_DIR_IN
							&& usbInterface.getEndpoint(ifEpIterator).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						readEndpoint = usbInterface.getEndpoint(ifEpIterator);
					}
				}
			}
		}

		// All three are required, because every transfer method uses one of the bulk endpoints.
		if (usbInterface == null || writeEndpoint == null || readEndpoint == null) {
			Log.w(logTag, "Connect - Interface not found.  Unable to communicate.");
			return false;
		}
		// openDevice gives null without USB permission for the device.
		usbConnection = usbManager.openDevice(usbDevice);
		// claimInterface with force set to true detaches any kernel driver bound to the interface.
		// A failed claim closes the connection just opened rather than leaving it open.
		if (usbConnection == null || !usbConnection.claimInterface(usbInterface, true)) {
			Log.w(logTag, "Connect - Unable to open the device or claim its interface.");
			if (usbConnection != null) usbConnection.close();
			return false;
		}

		// Line coding is little-endian: 0x00002580 = 9600.
		byte[] txBuff = { (byte) 0x80, 0x25, 0x00, 0x00, // baud rate - 9600
				0x00, // stop bits - 1
				0x00, // parity - None
				0x08 }; // data bits - 8
		BufferRegistry.getInstance().register(txBuff);
		// Request 0x20 is CDC SET_LINE_CODING and carries the 7-byte structure above.
		usbConnection.controlTransfer(TRANS_HOST_TO_DEVICE, 0x20, 0x00, 0x00, txBuff, 7, 5000);

		connectionState = 5; // ready for transfers
		onStateChanged(connectionState);
		return true;
	}

	/**
	 * Closes the connection that connect opened. usbDevice and usbManager stay set, so connect can
	 * run again without another init.
	 */
	@Override
	public void disconnect() {
		usbConnection.close();
		Log.w(logTag, "Disconnect - Disconnected");
		writeEndpoint = null;
		readEndpoint = null;
		usbInterface = null;
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		onStateChanged(connectionState);
	}

	@Override
	public int available() {
		// Polls the device only when nothing is staged, with a 10 ms timeout. A negative result
		// leaves the count unchanged.
		int availableBytes = readBufferLength;

		// Example: with 0 staged and 12 bytes arriving within 10 ms, the result is 12. Later calls
		// return 12 without touching the device until readBuffer consumes those bytes.
		if (readBufferLength == 0) {
			availableBytes = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBufferLength, readBuffer.length
					- readBufferLength, 10);
			if (availableBytes > 0) {
				readBufferLength += availableBytes;
			}
		}
		return readBufferLength;
	}

	/**
	 * buffer.length must not exceed 1024. Each transfer waits up to timeOut, so a call can take
	 * several timeOuts. On timeout (0) or error (negative), that value is returned and the staged
	 * bytes are kept for the next call.
	 */
	@Override
	public int readBuffer(byte[] buffer, long timeOut) {
		Log.w(logTag, "ReadBuffWaiting - Start (required=" + String.valueOf(buffer.length) + ", timeout=" + timeOut
				+ ")");

		// Each transfer appends at offset readBufferLength until enough bytes are held for the
		// caller. Example: with 4 staged and 10 requested, a transfer of 8 makes 12 and ends the
		// loop.
		while (readBufferLength < buffer.length) {
			int nBytesRead = usbConnection.bulkTransfer(readEndpoint, readBuffer, readBufferLength, readBuffer.length
					- readBufferLength, (int) timeOut);
			if (nBytesRead <= 0) {
				if (nBytesRead < 0) {
					Log.w(logTag, "ReadBuffWaiting - Error (required=" + String.valueOf(buffer.length) + ", available="
							+ readBufferLength + ", timeout=" + timeOut + ")");
				}

				if (nBytesRead == 0) {
					Log.w(logTag, "ReadBuffWaiting - Timeout (required=" + String.valueOf(buffer.length) + ", available="
							+ readBufferLength + ", timeout=" + timeOut + ")");
				}
				return nBytesRead;

			}
			readBufferLength += nBytesRead;
		}

		// Example: with 30 bytes staged and 20 requested, 20 are returned and the last 10 move to
		// index 0.
		System.arraycopy(readBuffer, 0, buffer, 0, buffer.length);
		readBufferLength -= buffer.length;
		// Move the unread remainder to the start of the buffer
		System.arraycopy(readBuffer, buffer.length, readBuffer, 0, readBufferLength);
		// The logged available value is the count handed out, not what stays staged.
		Log.w(logTag, "ReadBuffWaiting - Read (required=" + String.valueOf(buffer.length) + ", available="
				+ buffer.length + ", timeout=" + timeOut + ")");

		return buffer.length;
	}

	/**
	 * Sends in 512-byte pieces with a 1 s timeout each. A short transfer fails the whole call.
	 * Example: 1200 bytes go as 512, 512, 176.
	 */
	@Override
	public boolean writeBuffer(final byte[] buff) {
		// nIterator is the offset of the next unsent byte, and it only advances by the count the
		// transfer reported.
		int nLength = 0, nIterator = 0, nBytesTransfered;
		while (nIterator < buff.length) {
			nLength = buff.length - nIterator;
			if (nLength > 512) {
				nLength = 512;
			}
			// The offset overload sends buff from nIterator on, so no slice is copied.
			nBytesTransfered = usbConnection.bulkTransfer(writeEndpoint, buff, nIterator, nLength, 1000);
			if (nBytesTransfered < nLength) {
				Log.w(logTag, "WriteBuff - Failed to write buffer.");
				// The DeviceLink onTransfer callback is called once with these fixed arguments
				// before false is returned.
				onTransfer(0, 0, 1, null);
				return false;
			}
			nIterator += nBytesTransfered;
		}
		return true;
	}

	/* ### Common DeviceLink methods ### */
	
	@Override
	public boolean writeBuffers(final byte[][] buffers) {
		// Stops at the first buffer that fails, after the earlier ones have already gone out. An
		// empty array gives true.
		for (int i = 0; i < buffers.length; i++) {
			if (!writeBuffer(buffers[i])) return false;
		}
		return true;
	}

	/**
	 * Drops staged bytes, then drains the endpoint until a read returns nothing within 3 s, so
	 * this always blocks at least 3 s.
	 */
	@Override
	public void clearReadBuffer() {
		// The drain buffer is one packet long, so each read takes at most one packet.
		byte[] buffer = new byte[readEndpoint.getMaxPacketSize()];
		BufferRegistry.getInstance().register(buffer);
		readBufferLength = 0;

		// A result of 0 or below, meaning timeout or error, ends the drain. The bytes read are
		// discarded.
		while (usbConnection.bulkTransfer(readEndpoint, buffer, buffer.length, 3000) > 0) {
		}
	}

	/* ### Private Methods ### */

	private UsbDevice findDevice(final String deviceName) {
		// deviceName must be a key of getDeviceList(), which is keyed by USB device name.
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// A name that is not in the map also gives null, which connect reports as device not
		// found.
		if (deviceList.size() == 0) {
			return null;
		}
		return deviceList.get(deviceName);
	}
}
