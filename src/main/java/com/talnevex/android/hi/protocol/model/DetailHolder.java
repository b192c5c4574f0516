/*
 * Wraps a MachineInfo that is parsed from the given raw bytes at construction.
 */
package com.talnevex.android.hi.protocol.model;

import com.talnevex.android.hi.protocol.MachineInfo;

public class DetailHolder {
    public DetailHolder(byte[] data) {
        detail = new MachineInfo(data);
    }

    public MachineInfo detail;
}
