package com.talnevex.android.hi.event.connection;

/**
 * Posted by PriceCloningManager when its DDCMP session has ended; PriceCloningActivity then
 * hands the link back to the Kit. Declares no fields.
 */
public class ConnectionStateEvent {
}
