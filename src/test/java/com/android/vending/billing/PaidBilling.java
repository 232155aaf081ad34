package com.android.vending.billing;

import android.app.Activity;

import net.obtaria.greenlinetracker.Constants;

/**
 * Test code only: a billing service that pays, for the premium jobs.
 */
public class PaidBilling extends PlayBilling {
    public static final String ORDER_ID = "GPA.0000-1111-2222";
    public static final long PURCHASE_TIME = 1700000000000L;

    public static void install() {
        setService(new PaidBilling());
    }

    public static void uninstall() {
        setService(new PlayBilling());
    }

    @Override
    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(Constants.BILLING_RESPONSE_RESULT_OK, ORDER_ID, PURCHASE_TIME);
    }
}
