/*
 * Empty type with no fields, carrying no data of its own.
 */
package com.talnevex.android.hi.protocol.model;

public class SectionWritten {
}
