package com.talnevex.android.hi.protocol.request;

/**
 * Request event with no fields, posted on the bus for the kit link: it ends a kept session.
 */
public class ExitRequest {
}
