/*
 * Drives one DeviceLink at a fixed address for subclasses, whose constructor is protected: connect
 * and disconnect keep a connected flag, and the read and write helpers move byte buffers with
 * optional timed sleeps. Each step is also sent through the link's sendMessage as an event:
 * InitEvent when an operation starts, ResultEvent with the error code and collected log when it
 * ends, CommEvent per transfer, and DataEvent for link status changes. Each event also goes to the
 * shared Logger. setError keeps only the latest error code and adds an entry to an in-memory log
 * list. clearLog empties that list at the start of each connect.
 */
package app.connection;

import android.util.Log;

import app.link.DeviceLink;
import app.link.StatusListener;
import app.util.log.Logger;
import app.connection.event.CommEvent;
import app.connection.event.DataEvent;
import app.connection.event.ExecuteEvent;
import app.connection.event.InitEvent;
import app.connection.event.ResultEvent;

import java.util.LinkedList;

public class Connection {

    private static final String TAG = "d";
    protected boolean connected = false;

    private int errorCode;
    private LinkedList<String> log;

    protected boolean cancelled;

    private String address;
    private DeviceLink device = null;

    /**
     * Forwards every status change of the link to reportStep, so it is sent on as a DataEvent with
     * message 2.
     */
    private StatusListener callback = new StatusListener() {
        @Override
        public void onStatusChanged(int status) {
            reportStep(status);
        }
    };

    /**
     * The log list is created before clearLog, because clearLog calls log.clear(). clearLog also
     * resets errorCode to 0.
     */
    protected Connection(String address, DeviceLink device, boolean enableDebugMessage) {
        this.address = address;
        this.device = device;
        this.device.addListener(callback);
        connected = false;
        log = new LinkedList<>();
        clearLog();
        cancelled = false;
    }

    /**
     * An entry with a status becomes "message - status" and also goes to the Logger; an entry
     * without one is only kept in the list. For example, setError(2, TAG, "_WriteBuff") stores
     * "_WriteBuff - Error 2".
     */
    private void addLog(String tag, String message, String status) {
        if(status != null) {
            message += " - " + status;
            Logger.getInstance().log(message);
        }
        log.offer(message);
    }

    /**
     * Returns true at once when already connected, with no events sent. Otherwise it clears the
     * log and error code, so the ResultEvent for operation 0 carries only this attempt.
     */
    public boolean connect() {
        cancelled = false;

        if (connected) {
            Log.e(TAG, "Connect - Already connected");
            return true;
        }

        clearLog();
        reportStart(0);
        if (!device.connect(address)) {
            setError(1, TAG, "Connect");
            reportStatus(0);
            return false;
        }

        // The flag is set before the status report, so the success ResultEvent carries error code
        // 0.
        connected = true;
        reportStatus(0);

        // If cancelled is set at this point, isCancelled records error 7 and false is returned,
        // but connected stays true.
        if (isCancelled()) {
            logEntry(TAG, "Connect");
            return false;
        }

        return true;
    }

    /**
     * Does nothing when not connected. errorCode is not cleared here, so the ResultEvent for
     * operation 1 carries whatever error was last set.
     */
    public void disconnect() {
        if (!connected) {
            Log.e(TAG, "Disconnect - Already disconnected.");
            return;
        }

        reportStart(1);
        device.disconnect();
        reportStatus(1);
        connected = false;
    }

    protected void logEntry(String tag, String message) {
        addLog(tag, message, null);
    }

    protected void logEntryDetail(String tag, String message, String status) {
        addLog(tag, message, status);
    }

    protected int getDeviceState() {
        return device.available();
    }

    /**
     * Each true answer also records error 7 and a log entry, so the next ResultEvent reports the
     * cancellation.
     */
    protected boolean isCancelled() {
        if (cancelled) {
            Log.w(TAG, "_IsOperationCancelled - True.");
            setError(7, TAG, "_IsOperationCancelled");
            return true;
        }
        return false;
    }

    /**
     * Reads exactly buff.length bytes.
     *
     * @return buff.length on success, the negative device result on a read error, 0 on an incomplete read
     */
    protected int readBuffer(byte[] buff, long receiveTimeoutMs, long sleepTimeoutMs) {
        // Sleeps only when a sleep time is given and the link reports no bytes waiting. An
        // interrupt just ends the sleep early.
        if (sleepTimeoutMs != 0) {
            if (device.available() == 0) {
                try {
                    Thread.sleep(sleepTimeoutMs);
                } catch (InterruptedException ie) {
                }
            }
        }

        int resultRead = device.readBuffer(buff, receiveTimeoutMs);

        // Three outcomes. A full read is reported with CommEvent status 0. A negative device
        // result records error 4 and is passed back unchanged. Any shorter count records error 5.
        if (resultRead == buff.length) {
            reportData(1, 0, buff);
            return buff.length;
        } else if (resultRead < 0) {
            setError(4, TAG, "_ReadBuff");
            reportData(1, 1, null);
            return resultRead;
        }

        // A partial read returns 0 and sends no CommEvent. For example, an 8-byte buffer with 5
        // bytes read gives 0 and error 5.
        setError(5, TAG, "_ReadBuff");

        return 0;
    }

    /**
     * Resets the error code as well as the entries, so a later ResultEvent reports 0 until
     * setError runs again.
     */
    protected void clearLog() {
        errorCode = 0;
        log.clear();
    }

    /**
     * The "Error N" text goes to the Logger twice: once on its own, and once through addLog joined
     * to the message.
     */
    protected void setError(int errorCode, String tag, String message) {
        this.errorCode = errorCode;
        String status = String.format("Error %d", errorCode);
        Logger.getInstance().log(status);
        addLog(tag, message, status);
    }

    protected void reportData(int operation, int status, byte[] data) {
        CommEvent event = new CommEvent(operation, status, data);
        Logger.getInstance().log(event);
        device.sendMessage(3, event);
    }

    protected void reportProgress(int operation, int attempt, int maxAttempts) {
        ExecuteEvent progress = new ExecuteEvent(operation, 1, attempt, maxAttempts);
        Logger.getInstance().log(progress);
        device.sendMessage(4, progress);
    }

    /**
     * Same as reportStatus but fixed to operation 3. Afterwards it clears the shared Logger, so it
     * belongs at the end of a whole run.
     */
    protected void reportSummary() {
        String[] emptyStringArray = new String[]{};
        Logger.getInstance().log(emptyStringArray);
        // toArray fills a new array sized to the list, because the array passed in is empty.
        String[] logStringArray = log.toArray(emptyStringArray);
        Logger.getInstance().log(logStringArray);
        ResultEvent summary = new ResultEvent(3, 2, errorCode, logStringArray);
        Logger.getInstance().log(summary);
        device.sendMessage(4, summary);
        Logger.getInstance().clear();
    }

    protected void reportStatus(int operation) {
        String[] emptyStringArray = new String[]{};
        Logger.getInstance().log(emptyStringArray);
        String[] logStringArray = log.toArray(emptyStringArray);
        Logger.getInstance().log(logStringArray);
        ResultEvent status = new ResultEvent(operation, 2, errorCode, logStringArray);
        Logger.getInstance().log(status);
        device.sendMessage(4, status);
    }

    /**
     * An operation start is reported as an InitEvent with baud rate -1.
     */
    protected void reportStart(int operation) {
        reportState(operation, -1);
    }

    protected void reportState(int operation, int baudRate) {
        InitEvent status = new InitEvent(operation, 0, baudRate);
        Logger.getInstance().log(status);
        device.sendMessage(4, status);
    }

    protected void reportStep(int step) {
        DataEvent status = new DataEvent(step);
        Logger.getInstance().log(status);
        device.sendMessage(2, status);
    }

    /**
     * When clearRead is set, pending input is dropped before the write. A failed write records
     * error 2, sends CommEvent status 1 with no data, and skips the sleep.
     */
    protected boolean writeBuffer(boolean clearRead, byte[] buff, long sleepTimeoutMs) {
        if (clearRead)
            device.clearReadBuffer();

        if (!device.writeBuffer(buff)) {
            setError(2, TAG, "_WriteBuff");
            reportData(0, 1, null);
            return false;
        }

        if (sleepTimeoutMs != 0) {
            try {
                // The sleep scales with the buffer length, using long integer division. For
                // example, 500 with 64 bytes gives 500*64/1000 = 32 ms, while 10 with 50 bytes
                // gives 0 ms.
                Thread.sleep(sleepTimeoutMs * buff.length / 1000);
            } catch (InterruptedException ie) {
            }
        }
        reportData(0, 0, buff);

        return true;
    }

    /**
     * Sends all buffers in one link call, with the same error handling as writeBuffer.
     */
    protected boolean writeBuffers(boolean clearRead, byte[][] buffs, long sleepTimeoutMs) {
        if (clearRead)
            device.clearReadBuffer();

        if (!device.writeBuffers(buffs)) {
            setError(2, TAG, "_WriteBuff");
            reportData(0, 1, null);
            return false;
        }

        if (sleepTimeoutMs != 0) {
            try {
                int size = 0;
                for (int i = 0; i < buffs.length; i++) {
                    size += buffs[i].length;
                }
                // The sleep uses the total length of all buffers. For example, buffers of 100 and
                // 28 bytes with 250 give 250*128/1000 = 32 ms.
                Thread.sleep(sleepTimeoutMs * size / 1000);
            } catch (InterruptedException ie) {
            }
        }

        // One CommEvent per buffer, sent after the sleep and in array order.
        for (int i = 0; i < buffs.length; i++) {
            reportData(0, 0, buffs[i]);
        }
        return true;
    }
}
