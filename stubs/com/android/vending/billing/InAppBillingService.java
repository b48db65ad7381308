// Stand-in for Google Play's in-app billing service, which is not rebuilt here: it answers as the
// store does for a user who owns nothing, and a purchase comes back unavailable.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The purchase data (JSON) of what the user owns: nothing. */
    static final ArrayList<String> ownedPurchases = new ArrayList<>();

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt(RESPONSE_CODE, RESULT_OK);
        owned.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<>(ownedPurchases));
        return owned;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle buy = new Bundle();
        buy.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return buy;
    }
}
