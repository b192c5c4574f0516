/*
 * Final fields fix the type and the array reference, but the array contents can still change.
 */
package com.talnevex.android.hi.protocol.model;

public class Reply {
    public final byte type;
    public final byte[] payload;

    public Reply(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }
}
