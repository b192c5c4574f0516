/*
 * Pairs a one-byte type with a payload array; both fields stay mutable.
 */
package com.talnevex.android.hi.protocol.model;

public class CommandData {
    public CommandData(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    public byte type;
    public byte[] payload;
}
