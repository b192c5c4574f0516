/*
 * Holds one int that is fixed at construction.
 */
package com.talnevex.android.hi.protocol.model;

public class Value {
    public Value(int value) {
        this.value = value;
    }

    public final int value;
}
