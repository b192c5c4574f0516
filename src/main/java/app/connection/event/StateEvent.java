/*
 * Base of the step events: it pairs the operation code with its phase, both fixed at construction.
 * The Init, Execute and Result subclasses each add the value their phase carries.
 */
package app.connection.event;

import app.timing.Stopwatch;

/**
 * One step of a protocol operation. state is the operation (0 connect, 1 disconnect, 3 summary,
 * 100 Start, 101 Who are you, 102 Command, 103 Finish) and phase the step: 0 init, 1 executing,
 * 2 result.
 */
public class StateEvent extends Stopwatch {
    private final int state;
    private final int phase;

    public StateEvent(int state, int phase) {
        this.state = state;
        this.phase = phase;
    }

    public int getState() {
        return state;
    }

    public int getPhase() {
        return phase;
    }
}
