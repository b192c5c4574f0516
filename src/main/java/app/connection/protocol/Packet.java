/*
 * Holds a packet's type, id and length, with the version always set to 1 by the constructor. It
 * also holds a new Payload, and getBody returns that payload's byte array, which is null until
 * set.
 */
package app.connection.protocol;

public class Packet {
    byte type;
    byte version;
    short id;
    short length;
    Payload body;

    public Packet(byte type, short id, short length) {
        this.type = type;
        this.version = 0x01;
        this.id = id;
        this.length = length;
        body = new Payload();
    }

    public byte[] getBody() {
        return body.bytes;
    }
}
