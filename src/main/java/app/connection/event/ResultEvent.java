/*
 * Closing event of a step, holding its error code and details. The details array is kept and
 * returned as the same reference, so later changes to it show through the event.
 */
package app.connection.event;

/**
 * Phase 2 of an operation: the error code (0 on success) and the log lines gathered for it.
 */
public class ResultEvent extends StateEvent {
    private final int errorCode;
    private final String[] errorDetails;

    public ResultEvent(int state, int phase, int errorCode, String[] errorDetails) {
        super(state, phase);
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getErrorDetails() {
        return errorDetails;
    }
}
