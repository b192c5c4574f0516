/*
 * Holds a command's code byte, select flag and data array, all set by the constructor.
 */
package app.connection.protocol;

public class Command {
    byte code;
    boolean select;
    byte[] data;

    public Command(byte code, boolean select, byte[] data) {
        this.code = code;
        this.select = select;
        this.data = data;
    }
}
