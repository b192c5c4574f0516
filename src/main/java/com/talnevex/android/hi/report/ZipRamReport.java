/*
 * Report variant that leaves detailed false, so the summary's cumulative collected, return, fill
 * and manual-load rows show "N/A". Non-cash sales come straight from DA2, and the period collected
 * figures are built by adding and subtracting several CA and DA fields.
 */
package com.talnevex.android.hi.report;

import android.content.Context;

public class ZipRamReport extends SalesReport {
    public ZipRamReport(Context c) {
        context = c;
    }

    @Override
    public float getPeriodNonCashSales() {
        return lookupInt("DA2", 3);
    }

    @Override
    public float getPeriodRechargeCollected() {
        // Adds CA3 fields 2, 4 and 3 and CA4 field 2, then subtracts CA2 field 3, CA8 field 1, CA4
        // field 1 and CA10 field 1.
        return (float) lookupInt("CA3", 2) + lookupInt("CA3", 4) - lookupInt("CA2", 3) - lookupInt("CA8", 1) + lookupInt("CA3", 3) - lookupInt("CA4", 1) + lookupInt("CA4", 2) - lookupInt("CA10", 1);
    }

    @Override
    public float getPeriodSalesCollected() {
        // Adds CA3 fields 2 and 4, subtracts CA10 field 1 and DA4 field 2, then adds DA4 field 3.
        return (float) lookupInt("CA3", 2) + lookupInt("CA3", 4) - lookupInt("CA10", 1) - lookupInt("DA4", 2) + lookupInt("DA4", 3);
    }

    @Override
    public float getPeriodCashCollected() {
        // Period cash collected is the sum of CA3 fields 2, 4 and 3.
        float collected = lookupInt("CA3", 2);
        float fill = lookupInt("CA3", 3);
        return collected + lookupInt("CA3", 4) + fill;
    }

    @Override
    public float getCumulativeNonCashSales() {
        return lookupInt("DA2", 1);
    }
}
