package common.base.device.link;

/**
 * A protocol run over the kit's link (com.device.bluetooth.connection.ConnectionManager): the
 * link hands it the bytes received, and it sends its own through ConnectionManager.write.
 */
public abstract class ProtocolLink {

    /**
     * The first length bytes of data arrived from the device.
     */
    public abstract void onDataReceived(byte[] data, int length);

    /**
     * Drops the exchange in progress.
     */
    public abstract void reset();

    /**
     * Stops the protocol when the link goes away.
     */
    public abstract void disconnect();
}
