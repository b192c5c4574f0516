package com.talnevex.android.hi.element;

/**
 * refresh is true for dialog saves and false for spinner selections.
 */
public interface ElementListener {
    void onValueChanged(String newValue, long elementId, boolean refresh);
    void onNextElement(long elementId);
}
