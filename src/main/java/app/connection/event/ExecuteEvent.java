/*
 * Adds an attempt counter and its limit to the state and phase pair. Both are stored as given and
 * never checked against each other.
 */
package app.connection.event;

/**
 * Phase 1 of an operation: attempt out of maxAttempts.
 */
public class ExecuteEvent extends StateEvent {
    private final int attempt;
    private final int maxAttempts;

    public ExecuteEvent(int state, int phase, int attempt, int maxAttempts) {
        super(state, phase);
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
    }

    public int getAttempt() {
        return attempt;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }
}
