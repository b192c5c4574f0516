/*
 * Wraps one MachineInfo instance in a mutable public field named packet.
 */
package com.talnevex.android.hi.protocol.events;

import com.talnevex.android.hi.protocol.MachineInfo;

public class PacketHolder {
  public MachineInfo packet;

  public PacketHolder(MachineInfo packet) {
    this.packet = packet;
  }

}
