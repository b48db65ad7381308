/*
 * Supplies the inherited subscription handling with the app's Base64 licence public key, and the
 * constructor passes the activity straight to the superclass.
 */
package com.talrafen.app.inapp;

import android.app.Activity;

import com.talvatix.mnewsapp.inapp.MNSubscriptionManager;

public class TalrafenSubscriptionManager extends MNSubscriptionManager {

    public TalrafenSubscriptionManager(Activity activity) {
        super(activity);
    }


    @Override
    protected String getPublicKey() {
        // Base64-encoded licence public key of the app
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }

}
