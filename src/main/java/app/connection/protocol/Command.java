package app.connection.protocol;

public class Command {
    byte code;
    boolean ack;
    byte[] data;

    /**
     * Keeps the given data array reference; no copy is made here.
     */
    public Command(byte code, boolean ack, byte[] data) {
        this.code = code;
        this.ack = ack;
        this.data = data;
    }
}
