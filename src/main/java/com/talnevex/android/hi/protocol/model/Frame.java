/*
 * Holds an int code together with its raw data bytes.
 */
package com.talnevex.android.hi.protocol.model;

public class Frame {
    public int code;
    public byte[] data;

    public Frame(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }
}
