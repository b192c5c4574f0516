package com.talnevex.android.hi.stub;

/**
 * Declares no fields or methods; only its name and package exist.
 */
public class Placeholder {
}
