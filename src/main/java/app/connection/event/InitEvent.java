/*
 * Adds one integer to a state event. It is fixed at construction and given back unchanged,
 * whatever value was passed.
 */
package app.connection.event;

/**
 * Phase 0 of an operation. The value is the baud rate for Start, -1 for the others.
 */
public class InitEvent extends StateEvent {
    private final int baudRate;

    public InitEvent(int state, int phase, int baudRate) {
        super(state, phase);
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }
}
