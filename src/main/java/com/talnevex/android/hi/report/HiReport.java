/*
 * Uses all of MiZipReport's figures but adds DB2 to DA2 in non-cash sales, for both the period and
 * the cumulative totals.
 */
package com.talnevex.android.hi.report;

import android.content.Context;

public class HiReport extends MiZipReport {
    public HiReport(Context c) {
        super(c);
    }

    @Override
    public float getPeriodNonCashSales() {
        return lookupInt("DA2", 3) + lookupInt("DB2", 3) - lookupInt("DA5", 1);
    }

    @Override
    public float getCumulativeNonCashSales() {
        return lookupInt("DA2", 1) + lookupInt("DB2", 1) - lookupInt("DA5", 3);
    }
}
