/*
 * Report variant whose constructor turns on detailed mode, so the summary shows the cumulative
 * collected, return, fill and manual-load figures from the overrides here instead of "N/A". The
 * period and cumulative figures read the same records at different fields, for example CA3 field 1
 * for period cash collected and field 5 for cumulative.
 */
package com.talnevex.android.hi.report;

import android.content.Context;

public class MiZipReport extends SalesReport {
    public MiZipReport(Context c) {
        context = c;
        detailed = true;
    }

    @Override
    public float getPeriodRechargeCollected() {
        return lookupInt("DA4", 2);
    }

    @Override
    public float getPeriodSalesCollected() {
        // Takes period cash collected, subtracts manual load and recharge collected (both also
        // shown as their own rows), then adds the two findMatchingInt terms for "26" and "36"; the
        // cumulative version below mirrors this with CA3 field 5, CA10 field 2, DA4 field 1 and 5
        // in place of 4.
        return lookupInt("CA3", 1) - getPeriodManualLoad() - lookupInt("DA4", 2) + findMatchingInt("LA1", 1, "7", 2, "26", 4) + findMatchingInt("LA1", 1, "7", 2, "36", 4);
    }

    @Override
    public float getPeriodCashCollected() {
        return lookupInt("CA3", 1);
    }

    @Override
    public float getPeriodNonCashSales() {
        return lookupInt("DA2", 3) - lookupInt("DA5", 1);
    }

    @Override
    public float getCumulativeManualLoad() {
        return lookupInt("CA10", 2);
    }

    @Override
    public float getCumulativeCashCollected() {
        return lookupInt("CA3", 5);
    }

    @Override
    public float getCumulativeRechargeCollected() {
        return lookupInt("DA4", 1);
    }

    @Override
    public float getCumulativeSalesCollected() {
        return lookupInt("CA3", 5) - getCumulativeManualLoad() - lookupInt("DA4", 1) + findMatchingInt("LA1", 1, "7", 2, "26", 5) + findMatchingInt("LA1", 1, "7", 2, "36", 5);
    }

    @Override
    public float getCumulativeTotalReturn() {
        return lookupInt("CA4", 3);
    }

    @Override
    public float getCumulativeManualReturn() {
        return lookupInt("CA4", 4);
    }

    @Override
    public float getCumulativeTotalFill() {
        return lookupInt("CA3", 7);
    }

    @Override
    public float getCumulativeNonCashSales() {
        return lookupInt("DA2", 1) - lookupInt("DA5", 3);
    }
}
