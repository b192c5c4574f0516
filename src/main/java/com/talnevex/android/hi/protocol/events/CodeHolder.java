/*
 * Wraps a single int code in a mutable public field.
 */
package com.talnevex.android.hi.protocol.events;

public class CodeHolder {
  public int code;

  public CodeHolder(int code) {
    this.code = code;
  }
}
