/*
 * Wraps one byte value in a mutable public field.
 */
package app.protocol.flag;

public class ByteStatus {
    public byte value;
    public ByteStatus(byte value){
        this.value = value;
    }
}
