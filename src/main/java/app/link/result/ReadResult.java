/*
 * Holds one read transfer's details on top of Stopwatch: its type, whether it is running, its
 * result code, and the offset, length and bytes of its data.
 */
package app.link.result;

import app.timing.Stopwatch;

public class ReadResult extends Stopwatch {
    private int type;
    private int state;
    private int result;
    private int offset;
    private int length;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getOffset() {
        return offset;
    }

    public int getType() {
        return type;
    }

    /**
     * 0 complete, 1 running.
     */
    public int getState() {
        return state;
    }

    /**
     * 0 ok, 1 error, 2 timeout.
     */
    public int getResult() {
        return result;
    }
}
