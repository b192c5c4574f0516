/*
 * Carries one integer status from the link to listeners, fixed at construction and read through
 * getResult.
 */
package app.connection.event;

import app.timing.Stopwatch;

/**
 * A status value passed up from the device link, e.g. the RSSI read on BLE.
 */
public class DataEvent extends Stopwatch {
    private final int result;

    public DataEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
