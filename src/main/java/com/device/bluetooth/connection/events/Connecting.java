package com.device.bluetooth.connection.events;

/**
 * Posted by ConnectionManager when it starts opening the link to a machine's kit.
 */
public class Connecting {
}
