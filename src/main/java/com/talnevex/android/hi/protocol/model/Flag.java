/*
 * Carries one mutable boolean that is set through the constructor.
 */
package com.talnevex.android.hi.protocol.model;

public class Flag {
    public boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
