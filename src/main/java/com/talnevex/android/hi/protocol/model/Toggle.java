package com.talnevex.android.hi.protocol.model;

/**
 * Mutable boolean holder, the same shape as Flag but a separate type.
 */
public class Toggle {
    public Toggle(boolean active) {
        this.active = active;
    }

    public boolean active;
}
