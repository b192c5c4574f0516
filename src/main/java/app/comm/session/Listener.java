package app.comm.session;

/**
 * Receives events from CommManager's handler, only while a listener is set. For a finished
 * command, onStateChanged comes first, then onError when the code is nonzero, then onStatus with
 * the same code.
 */
public interface Listener {
    /**
     * Notifies the client of a connection state change.
     * @param connectionState The new connection state.
     */
    void onStateChanged(ConnectionState connectionState);

    /**
     * Notifies the client of a new line of the short log.
     * @param message The log message.
     */
    void onLog(String message);

    /**
     * Notifies the client of a result code reported by the protocol.
     * @param resultCode The result code from the protocol.
     */
    void onResult(int resultCode);

    /**
     * Notifies the client that an operation has completed.
     * @param status The completion code (0 on success).
     */
    void onStatus(int status);

    /**
     * Notifies the client of an error during communication.
     * @param errorCode The error code.
     * @param details    Additional details about the error.
     */
    void onError(int errorCode, String[] details);

    /**
     * Notifies the client of the current attempt while a command is executed.
     * @param currentStep The current attempt.
     * @param totalSteps  The maximum number of attempts.
     */
    void onProgress(int currentStep, int totalSteps);
}
