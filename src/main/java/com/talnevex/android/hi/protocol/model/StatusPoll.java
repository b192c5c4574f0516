/*
 * Carries one public, mutable flag, set by the constructor and changeable afterwards.
 */
package com.talnevex.android.hi.protocol.model;

/**
 * Mutable boolean holder, the same shape as Flag but a separate type.
 */
public class StatusPoll {
    public StatusPoll(boolean active) {
        this.active = active;
    }

    public boolean active;
}
