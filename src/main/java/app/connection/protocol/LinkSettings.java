package app.connection.protocol;

public class LinkSettings {

    /**
     * Builds a new Header from id and size; the flags are stored as given, and only the second has
     * an accessor.
     */
    public LinkSettings(byte type, byte subtype, int id, int size, boolean firstFlag, boolean secondFlag, boolean thirdFlag) {
        this.type = type;
        this.subtype = subtype;
        this.header = new Header(id, size);
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
    }

    public boolean isSecondFlag() {
        return secondFlag;
    }

    byte type;
    byte subtype;
    Header header;

    boolean firstFlag;
    boolean secondFlag;
    boolean thirdFlag;
}
