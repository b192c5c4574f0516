/*
 * Declares an empty class with no fields or methods, so only its type can carry meaning.
 */
package com.talnevex.android.hi.event.connection;

public class ConnectionStateEvent {
}
