package com.talnevex.android.hi.pricecloning;

public interface PriceCloningListener {
    void showFirstFunctionDetail();
    void showSecondFunctionDetail();
}
