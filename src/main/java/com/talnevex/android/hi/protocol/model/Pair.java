/*
 * Holds two fixed bytes and returns them in order as a new two-byte array from toBytes.
 */
package com.talnevex.android.hi.protocol.model;

public class Pair {
    public Pair(byte first, byte second) {
        this.first = first;
        this.second = second;
    }

    public final byte first;
    public final byte second;

    public byte[] toBytes() {
        return new byte[]{first, second};
    }
}
