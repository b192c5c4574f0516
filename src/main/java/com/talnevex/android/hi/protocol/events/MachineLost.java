/*
 * Has no fields, so an instance carries nothing beyond its type.
 */
package com.talnevex.android.hi.protocol.events;

public class MachineLost {
}
