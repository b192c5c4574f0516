/*
 * Pairs a one-byte kind with an Android Uri; both fields stay mutable.
 */
package com.talnevex.android.hi.protocol.model;

import android.net.Uri;

public class UriEntry {
    public byte kind;
    public Uri uri;

    public UriEntry(byte kind, Uri uri) {
        this.kind = kind;
        this.uri = uri;
    }
}
