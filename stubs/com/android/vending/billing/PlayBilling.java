// Stand-in for Google Play in-app billing (no Play Store or account here). Every purchase is
// answered BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: nothing is ever paid. Only code in this
// package can put another billing service in its place.
package com.android.vending.billing;

import android.app.Activity;

import net.obtaria.greenlinetracker.Constants;

public class PlayBilling {
    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, String orderId, long purchaseTime);
    }

    private static PlayBilling sService = new PlayBilling();

    public static PlayBilling getService() {
        return sService;
    }

    static void setService(PlayBilling service) {
        sService = service;
    }

    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null, 0);
    }
}
