/*
 * Holds one transfer as fixed values: its direction, outcome and payload. getData returns the
 * stored array itself, so changing that array changes the event.
 */
package app.connection.event;

import app.timing.Stopwatch;

/**
 * One protocol-level transfer: type 0 write, 1 read; result 0 ok, 1 error; data is what moved
 * (null on error).
 */
public class CommEvent extends Stopwatch {
    private final int type;
    private final int result;
    private final byte[] data;

    public CommEvent(int type, int result, byte[] data) {
        this.type = type;
        this.result = result;
        this.data = data;
    }

    /**
     * The codes are stored as given and never checked against the 0 and 1 values listed above.
     */
    public int getType() {
        return type;
    }

    public int getResult() {
        return result;
    }

    public byte[] getData() {
        return data;
    }
}
