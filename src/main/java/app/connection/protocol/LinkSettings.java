/*
 * Holds the parameters for one session, which SerialProtocol reads directly through package
 * access: the baud index, the slave address, the two codes and the three flags.
 */
package app.connection.protocol;

public class LinkSettings {

    /**
     * Builds a new Header from the security and pass codes; the flags are stored as given, and only
     * select has an accessor.
     */
    public LinkSettings(byte baudIndex, byte slaveAddress, int securityCode, int passCode, boolean quickSync, boolean select, boolean checkFile) {
        this.baudIndex = baudIndex;
        this.slaveAddress = slaveAddress;
        this.header = new Header(securityCode, passCode);
        this.quickSync = quickSync;
        this.select = select;
        this.checkFile = checkFile;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * baudIndex must lie between 0 and 4, because start indexes BAUD_RATES with it and a value
     * outside that range throws.
     */
    byte baudIndex;
    byte slaveAddress;
    Header header;

    boolean quickSync;
    boolean select;
    boolean checkFile;
}
