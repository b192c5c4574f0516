/*
 * Pairs an int code with a message string, both publicly mutable.
 */
package com.talnevex.android.hi.protocol.events;

public class CodedMessage {
  public int code;
  public String message;
  public CodedMessage(int code, String message) {
    this.code = code;
    this.message = message;
  }

}
