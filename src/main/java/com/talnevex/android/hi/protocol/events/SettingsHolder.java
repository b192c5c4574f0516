/*
 * Wraps one Machine instance in a mutable public field named config.
 */
package com.talnevex.android.hi.protocol.events;

import com.talnevex.android.hi.locations.Machine;

public class SettingsHolder {
  public Machine config;

  public SettingsHolder(Machine config) {
    this.config = config;
  }
}
