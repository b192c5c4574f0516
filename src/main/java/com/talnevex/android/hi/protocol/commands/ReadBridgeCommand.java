package com.talnevex.android.hi.protocol.commands;

/**
 * Request event with no fields, posted on the bus for the kit link.
 */
public class ReadBridgeCommand {
}
