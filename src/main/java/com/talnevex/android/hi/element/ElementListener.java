package com.talnevex.android.hi.element;

/**
 * hasBacking is true for dialog saves and false for spinner selections.
 */
public interface ElementListener {
    void onValueChanged(String newValue, long elementId, boolean hasBacking);
    void onNextElement(long elementId);
}
