/*
 * Carries a byte stream over one BLE peripheral. connect runs setAddress and then waitForConnect,
 * which starts connectAsync under connectLock and sleeps until gattCallback reports service
 * discovery or a disconnect; findCharacteristics picks the rx and tx characteristics along the
 * way. On the write side, writeBuffer and writeBuffers retry writeSync, which splits the data into
 * 20-byte chunks: it starts the first one and lets onCharacteristicWrite chain the rest under
 * writeLock. On the read side, onCharacteristicChanged queues notification packets under readLock,
 * and readBuffer drains them through readAvailable. Each lock guards its own fields, shared with
 * the callbacks.
 */
package app.link.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.link.DeviceLink;
import app.util.BufferRegistry;

/**
 * BLE serial link: data is written in chunks of up to 20 bytes to rxCharacteristic and read from
 * txCharacteristic notifications. connectionState holds BluetoothProfile values, plus 3 (discovery
 * failed), 4 (serial characteristics missing) and 5 (ready). Writes require 5.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class BleLink extends DeviceLink {
	private static final String logTag = "b";
	private static final UUID serialServiceUuid = UUID.fromString(GattUuids.serialServiceUuid);
	private static final UUID rxDataUuid = UUID.fromString(GattUuids.rxCharUuid);
	/**
	 * onCharacteristicChanged matches notifications against txDataUuid.
	 */
	public static final UUID txDataUuid = UUID.fromString(GattUuids.txCharUuid);

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private BluetoothDevice bluetoothDevice;
	/**
	 * Only onServicesDiscovered sets 5, and only after both characteristics were found.
	 */
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private String deviceAddress;

	private BluetoothGattCharacteristic rxCharacteristic;
	private BluetoothGattCharacteristic txCharacteristic;
	private BluetoothGattService gattService;

	/**
	 * writePending is 1 while a chunk write awaits its callback; writeError is 1 after a chunk
	 * failed or could not start.
	 */
	private int writePending = 0;
	private int writeError = 0;
	/**
	 * readState is 0 while notification data waits unread and 1 once it is drained. readErrorCode
	 * is only ever set to 0. Both go to onTransfer.
	 */
	private int readState = 1;
	private int readErrorCode = 0;
	private Timer rssiTimer;
	
	/**
	 * connectLock pairs connectAsync with the discovery and disconnect callbacks; writeLock guards
	 * the chunk chain; readLock guards the notification queue.
	 */
	private Object connectLock = new Object();
	private Object writeLock = new Object();
	private Object readLock = new Object();
	/**
	 * writeQueue holds the chunks that follow the one in flight. readQueue holds notification
	 * packets in arrival order, and bufferedBytes is the sum of their lengths.
	 */
	private LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();
	private LinkedList<byte[]> readQueue = new LinkedList<byte[]>();
	private int bufferedBytes = 0;
	/**
	 * A descriptor write the stack refused, to be issued from onDescriptorWrite.
	 */
	private BluetoothGattDescriptor pendingDescriptor;
	

	/**
	 * This task runs once, 1 s after init, because it is scheduled without a period. The result
	 * arrives in onReadRemoteRssi. A TimerTask cannot be scheduled twice, so init must run only
	 * once per object.
	 */
	private TimerTask rssiTask = new TimerTask() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Skips the read once release has cleared the adapter or the GATT client.
			if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
				return;
			}
			bluetoothGatt.readRemoteRssi();
		}
	};
	

	public void release() {
		if (bluetoothGatt == null) {
			return;
		}
		
		// The timer is stopped before the GATT client is closed; only init creates a new one.
		rssiTask.cancel();
		rssiTimer.cancel();
		rssiTimer.purge();
		rssiTimer = null;

		bluetoothDevice = null;
		// Once the GATT client is closed and nulled, connectAsync opens a new one instead of
		// reconnecting the old one.
		bluetoothGatt.close();
		bluetoothGatt = null;
		bluetoothAdapter = null;

		super.release();
	}

	public boolean init(Context context, Handler handler) {
		super.init(context, handler);

		// Get a reference to BluetoothAdapter by using BluetoothManager.
		if (bluetoothManager == null) {
			// The manager is fetched once per object and reused, while the adapter is fetched
			// again on every init.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(logTag, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		rssiTimer = new Timer();
		rssiTimer.schedule(rssiTask, 1000);

		return true;
	}

	public boolean connect(final String address) {
		try {
			// Blocks until discovery or a disconnect; an interrupt sets the thread's interrupted
			// flag again and gives false.
			return connectSync(address);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	public void disconnect() {
		if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
			Log.w(logTag, "Disconnect - BluetoothAdapter not initialized");
			return;
		}
		// Notifications are switched off on whichever characteristics were found before the
		// disconnect is requested.
		if (rxCharacteristic != null) {
			setNotification(rxCharacteristic, false);
		}
		if (txCharacteristic != null) {
			setNotification(txCharacteristic, false);
		}
		// connectionState changes, and a waitForConnect caller is released, only when
		// onConnectionStateChange reports the disconnect.
		bluetoothGatt.disconnect();
	}

	public int available() {
		// Read without readLock, so the value may change right after it is returned.
		return bufferedBytes;
	}

	public void clearReadBuffer() {
		// This check is not locked. Data that arrives after it stays queued.
		if (bufferedBytes == 0) {
			return;
		}
		synchronized (readLock) {
			bufferedBytes = 0;
			readQueue.clear();
		}
	}

	/**
	 * Polls readAvailable, each pass waiting up to 100 ms, until buffer is full or timeOut has
	 * passed. The call can therefore overrun timeOut by about 100 ms, and timeOut 0 still makes
	 * one pass. Returns buffer.length when full, the partial count on timeout, or -1 if
	 * interrupted.
	 */
	public int readBuffer(byte[] buffer, long timeOut) {
		// The deadline is measured on the uptime clock.
		final long initTime = SystemClock.uptimeMillis();
		final long endTime = initTime + timeOut;

		Log.w(logTag, "ReadBuffWaiting - Start (required=" + String.valueOf(buffer.length) + ", timeout=" + timeOut + ")");
		int totalBytes = 0;
		long currentTime;
		try {
			do {
				// Each pass appends at the current count, so packets fill the buffer in order.
				// Example: with 8 bytes required and a 20-byte packet queued, one pass copies 8
				// and the other 12 stay queued for the next call.
				totalBytes += readAvailable(buffer, totalBytes);
				currentTime = SystemClock.uptimeMillis();

				if (totalBytes == buffer.length) {
					Log.w(logTag, "ReadBuffWaiting - Read (required=" + String.valueOf(buffer.length) + ", available=" + totalBytes + ", time=" + (currentTime - initTime) + ", timeout="
							+ timeOut + ")");
					return totalBytes;
				}

			} while (currentTime < endTime);
		} catch (InterruptedException e) {
			// Both interruption and timeout are reported as read events with no data, with third
			// argument 1 and 2 respectively.
			onTransfer(1, 0, 1, null);
			return -1;
		}

		onTransfer(1, 0, 2, null);
		Log.w(logTag, "ReadBuffWaiting - Timeout (required=" + String.valueOf(buffer.length) + ", available=" + totalBytes + ", time=" + (currentTime - initTime) + ", timeout=" + timeOut
				+ ")");
		return totalBytes;
	}

	public boolean writeBuffer(final byte[] data) {
		// Wraps the single array as a one-element list so it takes the same chunked path as
		// writeBuffers.
		byte[][] dataArray = new byte[1][];
		BufferRegistry.getInstance().register(dataArray);
		dataArray[0] = data;
		return writeBuffers(dataArray);
	}
	
	public boolean writeBuffers(byte[][] dataArray) {
		// Allows up to 10 attempts with 50 ms pauses between them: at most 9 pauses (450 ms), on
		// top of each writeSync's own waits.
		int attempts = 10;

		try {
			// Every failed writeSync uses up one attempt, including one that ran out of wait time.
			while (!writeSync(dataArray)) {
				if (--attempts == 0) {
					return false;
				}

				Log.e(logTag, "WriteBuff - Retry writing.");
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true as soon as an attempt has started. The outcome arrives through gattCallback.
	 */
	public boolean connectAsync() {
		// Reset first, so any early return leaves the state disconnected.
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		
		if ((bluetoothAdapter == null) || (deviceAddress == null)) {
			Log.w(logTag, "ConnectAsync - BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		// Clears old queues so data from an earlier session is neither read nor sent after
		// reconnecting.
		writeQueue.clear();
		readQueue.clear();
		bufferedBytes = 0;

		// Previously connected device. Try to reconnect.
		if ((deviceAddress != null) && (bluetoothGatt != null)) {
			Log.d(logTag, "ConnectAsync - Trying to use an existing mBluetoothGatt for connection.");
			// Reuses the old client; the state becomes connecting only if connect was accepted.
			if (bluetoothGatt.connect()) {
				connectionState = BluetoothProfile.STATE_CONNECTING;
				onStateChanged(connectionState);
				return true;
			} else {
				return false;
			}
		}

		// Reached only when no GATT client exists, so a fresh one is created for this address.
		bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
		if (bluetoothDevice == null) {
			Log.w(logTag, "ConnectAsync - Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.

		Method connectGattMethod = null;
		try {
			// The four-argument connectGatt takes a transport. 2 is BluetoothDevice.TRANSPORT_LE.
			connectGattMethod = bluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		}
		// Reflection failures are only printed, so bluetoothGatt stays null and the check below
		// returns false.
		try {
			bluetoothGatt = (BluetoothGatt)connectGattMethod.invoke(bluetoothDevice, getContext(), false, gattCallback, 2);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
		// Without a GATT client no callback would ever release waitForConnect.
		if (bluetoothGatt == null) {
			Log.w(logTag, "ConnectAsync - Unable to create a GATT client.");
			return false;
		}
		
		Log.d(logTag, "Trying to create a new connection.");
		// From here the outcome arrives only through gattCallback.
		connectionState = BluetoothProfile.STATE_CONNECTING;
		onStateChanged(connectionState);
		return true;
	}

	/**
	 * connectAsync runs while connectLock is held, and the callbacks notify under the same lock,
	 * so a fast result cannot arrive before wait(). The wait has no timeout. It ends only after
	 * service discovery (either result) or a disconnect.
	 */
	public boolean waitForConnect() throws InterruptedException {
		synchronized (connectLock) {
			if (!connectAsync()) {
				return false;
			}
			connectLock.wait();
		}
		
		// 5: services discovered and serial characteristics found
		return (connectionState == 5);
	}

	public boolean connectSync(final String address) throws InterruptedException {
		// setAddress ignores a null address, so the previous address is used if one was set.
		setAddress(address);
		return waitForConnect();
	}

	/**
	 * Copies queued notification data into buffer from offset until buffer is full or the queue is
	 * empty. If nothing is queued, it first waits once, up to 100 ms. Returns the bytes copied, or
	 * 0 on timeout. offset must not exceed buffer.length.
	 */
	public int readAvailable(byte[] buffer, int offset) throws InterruptedException {
		int totalRead = 0;
		synchronized (readLock) {
			if (bufferedBytes == 0) {
				// The wait ends early when onCharacteristicChanged notifies.
				readLock.wait(100);
			}

			if (bufferedBytes == 0) {
				return totalRead; // Zero - timeout
			}

			int position = offset;
			byte[] currentBuffer;
			while ((currentBuffer = readQueue.poll()) != null) {
				int nLength = currentBuffer.length; // Queue object size
				if ((position + nLength) > buffer.length) {
					nLength = buffer.length - position; // Truncate large object
				}
				// Write in to read buffer
				System.arraycopy(currentBuffer, 0, buffer, position, nLength);
				// A packet that does not fit is split. Example: with 8 bytes free and a 20-byte
				// packet, 8 bytes are copied and the other 12 go back to the head, keeping byte
				// order.
				if (nLength < currentBuffer.length) {
					// Reinsert object remainder into queue
					byte[] reservedBuffer;
					reservedBuffer = new byte[currentBuffer.length - nLength];
					BufferRegistry.getInstance().register(reservedBuffer);
					System.arraycopy(currentBuffer, nLength, reservedBuffer, 0, reservedBuffer.length);
					readQueue.offerFirst(reservedBuffer);
				}
				// Add read bytes to total
				bufferedBytes -= nLength;
				totalRead += nLength;
				position += nLength;

				if (position == buffer.length) {
					break; // Done.
				}
			}
			// readState returns to 1 only when the queue is empty.
			if (bufferedBytes == 0) {
				readState = 1;
			}
		}
		return totalRead;
	}

	public void setAddress(String address) {
		// Before init has found an adapter, the address is not stored.
		if ((bluetoothAdapter == null) || (address == null)) {
			Log.w(logTag, "SetAddress - BluetoothAdapter not initialized or unspecified address.");
			return;
		}
		deviceAddress = address;
	}

	/**
	 * Sends the first chunk of dataArray[0] at once and queues every other chunk of all arrays.
	 * onCharacteristicWrite starts each next chunk when the previous one completes. Returns true
	 * only if the whole queue finished without error within the wait.
	 */
	public boolean writeSync(byte[][] dataArray) throws InterruptedException {
		long timeOut = 0;

		if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
			Log.w(logTag, "WriteBuffSync - BluetoothAdapter not initialized");
			return false;
		}

		// Check connection state
		if (connectionState != 5) {
			Log.w(logTag, "WriteBuffSync - Connection error");
			return false;
		}
		// Check for serial service
		if (gattService == null) {
			Log.w(logTag, "WriteBuffSync - Error on getService");
			return false;
		}

		synchronized (writeLock) {
			// Only one transfer may be in flight. A pending one gets up to 1 s to finish before
			// this call gives up.
			if (writePending != 0) {
				writeLock.wait(1000);
			}
			if ((writePending != 0) || (writeError != 0)) {
				return false;
			}

			// Drops any chunks left queued by an earlier transfer that timed out or failed.
			writeQueue.clear();

			int position = 0;
			// Takes up to 20 bytes from the start of dataArray[0].
			byte[] currentBuffer = chunkBytes(dataArray[0], position, 0);
			position += currentBuffer.length;
			int listIterator;
			// If dataArray[0] fit in one chunk, queuing starts at the next array. Otherwise it
			// continues in dataArray[0] after the first chunk.
			if (position < dataArray[0].length) {
				listIterator = 0;
			} else {
				// The first chunk gets its own 250 ms only when it is all of dataArray[0].
				// Example: a 20-byte array gives 250, which is then raised to 500.
				timeOut = 250;
				position = 0;
				listIterator = 1;
			}

			for (; listIterator < dataArray.length; listIterator++) {
				while (position < dataArray[listIterator].length) {
					final byte[] chunk = chunkBytes(dataArray[listIterator], position, 0);
					position += chunk.length;
					writeQueue.offer(chunk);
					// Allows 250 ms per queued chunk, with a 500 ms minimum. Example: a single
					// 50-byte array sends 20 bytes and queues 20 + 10, giving 500 ms.
					timeOut += 250;
				}
				position = 0;
			}

			// The first chunk starts only after the queue is built, and writeLock is held
			// throughout. onCharacteristicWrite therefore cannot run until wait releases the lock,
			// and no notify is lost.
			if (!writeChunk(currentBuffer)) {
				Log.w(logTag, "WriteBuffSync - _WriteBuff error");
				return false;
			}
			if (timeOut < 500) timeOut = 500;
			// Ends at the deadline, or when onCharacteristicWrite notifies after the last chunk or
			// after a failure.
			writeLock.wait(timeOut);
		}
		// Returns false if the deadline passed with a chunk still pending; that write stays in
		// flight, and the next call waits for it.
		return ((writePending == 0) && (writeError == 0));
	}

	/**
	 * setCharacteristicNotification only routes notifications locally. The peripheral sends them
	 * only after its client configuration descriptor is written: indications for a characteristic
	 * that can indicate, else notifications. GATT runs one request at a time, so a descriptor write
	 * refused while another is pending is issued from onDescriptorWrite.
	 */
	public void setNotification(BluetoothGattCharacteristic notificationChar, boolean enable) {
		bluetoothGatt.setCharacteristicNotification(notificationChar, enable);

		BluetoothGattDescriptor clientConfig = notificationChar.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
		if (clientConfig != null) {
			clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			if (enable && (notificationChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			if (!bluetoothGatt.writeDescriptor(clientConfig)) pendingDescriptor = clientConfig;
		}
	}

	/* ### Private Methods ### */

	private boolean writeChunk(byte[] dataBuffer) {
		// The caller must hold writeLock. writePending is set before the write starts so the
		// completion callback sees it, and is cleared if the write cannot start.
		if (!rxCharacteristic.setValue(dataBuffer)) {
			Log.w(logTag, "_WriteBuff - Error on setValue");
			return false;
		}
		writePending = 1;
		writeError = 0;
		if (!bluetoothGatt.writeCharacteristic(rxCharacteristic)) {
			writePending = 0;
			Log.w(logTag, "_WriteBuff - Error on writeCharacteristic");
			return false;
		}
		return true;
	}

	private boolean isReady() {
		// Ready needs the serial service and both characteristics.
		if ((gattService == null) || (rxCharacteristic == null) || (txCharacteristic == null)) {
			return false;
		}
		return true;
	}

	private void findCharacteristics() {
		// Matches by lowercase strings because the GattUuids constants are lowercased.
		List<BluetoothGattService> serviceArray = bluetoothGatt.getServices();
		for (BluetoothGattService service : serviceArray) {
			String serviceUuid = service.getUuid().toString().toLowerCase();
			// Every matching service is scanned, so a later match replaces gattService and any
			// characteristic it contains.
			if (GattUuids.serialServiceUuid.equals(serviceUuid)) {
				gattService = service;
				List<BluetoothGattCharacteristic> characteristicArray = service.getCharacteristics();
				for (BluetoothGattCharacteristic characteristic : characteristicArray) {
					UUID characteristicUuid = characteristic.getUuid();
					String uuid = characteristicUuid.toString().toLowerCase();
					if (GattUuids.rxCharUuid.equals(uuid)) {
						rxCharacteristic = characteristic;
						// rx gets notifications enabled as well, but only tx notifications reach
						// readQueue.
						setNotification(rxCharacteristic, true);
						// Uses write with response, so onCharacteristicWrite fires for every chunk
						// and drives the write queue.
						rxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					} else if (GattUuids.txCharUuid.equals(uuid)) {
						txCharacteristic = characteristic;
						// tx notifications carry the incoming serial data.
						setNotification(txCharacteristic, true);
					}
				}
			}
		}
	}

	/**
	 * Copies up to 20 bytes starting at offset. reqLength ≤ 0 means the rest of buffer. Example:
	 * 45 bytes at offset 40 gives 5. 20 bytes is one write's payload at the default ATT MTU of 23.
	 */
	private byte[] chunkBytes(byte[] buffer, int offset, int reqLength) {
		int l = reqLength;
		if (l <= 0) l = buffer.length - offset;		
		// No shown caller passes a reqLength, so each chunk is the rest of the buffer from offset,
		// capped at 20 bytes.
		if (l > 20) l = 20;
		byte[] out = new byte[l];
		BufferRegistry.getInstance().register(out);
		System.arraycopy(buffer, offset, out, 0, out.length);
		return out;
	}

	// Implements callback methods for GATT events that the app cares about. For example, connection
	// change and services discovered.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,	int newState) {
			// waitForConnect is not woken here; it waits for onServicesDiscovered or a disconnect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = BluetoothProfile.STATE_CONNECTED;
				Log.i(logTag, "Connected to GATT server.");
				// Blocks this callback for 2 s before discovery starts, which delays every
				// connection by that much.
				SystemClock.sleep(2000);
				// Attempts to discover services after successful connection.
				Log.i(logTag, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
				onStateChanged(connectionState);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnect releases waitForConnect, which then returns false.
				synchronized(connectLock) {
					connectionState = BluetoothProfile.STATE_DISCONNECTED;
					Log.i(logTag, "Disconnected from GATT server.");
					onStateChanged(connectionState);
					connectLock.notify();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized(connectLock) {
				// A successful discovery without both characteristics gives 4, so waitForConnect
				// returns false.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					findCharacteristics();
					if (isReady()) {
						connectionState = 5; // ready for transfers
					} else {
						connectionState = 4; // serial characteristics missing
					}
				} else {
					connectionState = 3; // service discovery failed
					Log.w(logTag, "onServicesDiscovered - Error: " + status);
				}
				// Any device scan on the adapter is stopped, whatever the discovery result.
				bluetoothAdapter.cancelDiscovery();
				onStateChanged(connectionState);
				connectLock.notify();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The stored write is taken and cleared before it is issued, whatever the status of
			// the write that just finished.
			BluetoothGattDescriptor next = pendingDescriptor;
			pendingDescriptor = null;
			if (next != null) gatt.writeDescriptor(next);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (writeLock) {
				byte[] data = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// data is the chunk that just completed; onTransfer receives it.
					data = characteristic.getValue();
					// An empty queue means every chunk was acknowledged, so writeSync is woken
					// with success.
					byte[] buffer = writeQueue.poll();
					if (buffer == null) {
						writePending = 0;
						writeError = 0;
						writeLock.notify();
					} else if (!writeChunk(buffer)) {
						writePending = 0;
						writeError = 1;
						writeLock.notify();
					}
				} else {
					writePending = 0;
					writeError = 1;
					writeLock.notify();
				}
				// Reported after every chunk: writePending 1 means more chunks follow, while 0
				// means the transfer ended, and writeError tells how.
				onTransfer(0, writePending, writeError, data);
			}
		}

		@Override
		// Characteristic notification
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			UUID charUuid = characteristic.getUuid();
			UUID readUuid = txDataUuid;

			// Only txCharacteristic notifications carry serial data.
			if (!readUuid.equals(charUuid)) {
				return;
			}
			
			synchronized(readLock) {
				// readState 0 marks unread data. readAvailable sets it back to 1 once the queue is
				// drained.
				readState = 0;
				readErrorCode = 0;
				byte[] buffer = characteristic.getValue(); 
				BufferRegistry.getInstance().register(buffer);
				readQueue.offer(buffer);
				// Rises by the packet length, matching the decrement in readAvailable.
				bufferedBytes += buffer.length;
				// Each packet is reported with readState 0 and error 0.
				onTransfer(1, readState, readErrorCode, buffer);
				// Wakes a readAvailable call that is waiting up to 100 ms.
				readLock.notify();
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only a successful read is forwarded, and it happens once because rssiTask runs
				// once.
				notifyStatus(rssi);
			}
		}
	};
}
