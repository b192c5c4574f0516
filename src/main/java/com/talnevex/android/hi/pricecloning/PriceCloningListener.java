/*
 * Callbacks the menu fragment uses to have its host open a detail screen.
 */
package com.talnevex.android.hi.pricecloning;

public interface PriceCloningListener {
    void showExportDetail();
    void showImportDetail();
}
