package app.comm.session;

/**
 * Set by CommManager.notifyStateChange from protocol state events.
 */
public enum ConnectionState {
    /** The connection is not established. */
    DISCONNECTED,

    /** A connection attempt is in progress. */
    CONNECTING,

    /** The connection is established and the protocol is idle. */
    CONNECTED_IDLE,

    /** The connection is established and a protocol command is running. */
    CONNECTED_WORKING
}
