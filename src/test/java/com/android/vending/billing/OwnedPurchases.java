package com.android.vending.billing;

import java.util.List;

/** What the billing stand-in says the user owns, for tests to set. */
public class OwnedPurchases {
    public static List<String> list() {
        return InAppBillingService.ownedPurchases;
    }
}
