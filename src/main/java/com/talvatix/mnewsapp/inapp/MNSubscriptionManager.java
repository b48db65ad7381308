/*
 * Queries, buys and records the app's single subscription product through the billing service,
 * keeping the outcome in MNSettings as two flags. setup() rebuilds both flags from the
 * owned-purchase list. purchaseSubscription() launches the store's flow under RC_PURCHASE, and the
 * host activity forwards its activity result to handleActivityResult. That method checks the
 * purchase's RSA signature against the subclass's key before it sets the flags.
 */
package com.talvatix.mnewsapp.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.talvatix.mnewsapp.inapp.lib.IabException;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's subscription through the store's billing service. What the user owns is recorded in
 * MNSettings (subscribed, auto-renewing). A purchase counts only when its signature verifies
 * against getPublicKey().
 */
public abstract class MNSubscriptionManager {
    private static final String TAG = MNSubscriptionManager.class.getSimpleName();

    /**
     * Compared with each purchase's productId; purchases of other products are ignored.
     */
    protected static final String SUBSCRIPTION_SKU = "mn_subscription";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final int BILLING_API_VERSION = 3;
    /**
     * Any other result that arrives with this request code would be treated as a purchase result.
     */
    private static final int RC_PURCHASE = 10001;

    protected Activity mActivity;
    private MNSettings mSettings;
    private InAppBillingService mBillingService;

    public MNSubscriptionManager(Activity activity) {
        mActivity = activity;
        mSettings = new MNSettings(activity);
        mBillingService = new InAppBillingService();
    }

    /** Base64-encoded public key of the app's store licence */
    protected abstract String getPublicKey();

    /**
     * Asks the store which subscription the user owns and records it.
     */
    public void setup() {
        Bundle owned = mBillingService.getPurchases(BILLING_API_VERSION, mActivity.getPackageName(), ITEM_TYPE_SUBS, null);
        try {
            checkResponse(owned, "Could not query the owned subscriptions");
            // Both flags start false, so when no owned purchase matches, setup clears an earlier
            // subscription.
            boolean subscribed = false;
            boolean autorenewing = false;
            List<String> purchases = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
            for (String purchaseData : purchases) {
                JSONObject purchase = new JSONObject(purchaseData);
                if (SUBSCRIPTION_SKU.equals(purchase.getString("productId"))) {
                    subscribed = true;
                    // optBoolean gives false when the purchase has no autoRenewing field.
                    autorenewing = purchase.optBoolean("autoRenewing");
                }
            }
            // The flags are written only after the whole list has parsed; a failed query or bad
            // JSON throws first and leaves the previous flags as they were.
            mSettings.setSubscribed(subscribed);
            mSettings.setAutorenewing(autorenewing);
        } catch (IabException | JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Starts the store's purchase flow for the subscription; its result comes back to
     * handleActivityResult.
     */
    public void purchaseSubscription() {
        Bundle buy = mBillingService.getBuyIntent(BILLING_API_VERSION, mActivity.getPackageName(),
                SUBSCRIPTION_SKU, ITEM_TYPE_SUBS, "");
        try {
            checkResponse(buy, "Could not start the purchase");
            PendingIntent buyIntent = buy.getParcelable(InAppBillingService.BUY_INTENT);
            // The store's answer comes back to the activity's onActivityResult under RC_PURCHASE;
            // the empty Intent and zero flags change nothing.
            mActivity.startIntentSenderForResult(buyIntent.getIntentSender(), RC_PURCHASE, new Intent(), 0, 0, 0);
        } catch (IabException | IntentSender.SendIntentException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Takes the result of the purchase flow: true when it was one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PURCHASE) {
            return false;
        }
        // A cancelled flow or missing data still returns true, because the result belonged to the
        // purchase flow.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.i(TAG, "Purchase cancelled");
            return true;
        }
        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
        // When the signature does not verify, the flags stay as they were.
        if (!verifyPurchase(purchaseData, signature)) {
            Log.w(TAG, "Purchase signature does not verify");
            return true;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            // Only a purchase of SUBSCRIPTION_SKU sets the flags; unlike setup, this path never
            // clears them.
            if (SUBSCRIPTION_SKU.equals(purchase.getString("productId"))) {
                mSettings.setSubscribed(true);
                mSettings.setAutorenewing(purchase.optBoolean("autoRenewing"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return true;
    }

    private void checkResponse(Bundle answer, String message) throws IabException {
        int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
        // Any code other than RESULT_OK becomes an IabException with the code and message, so each
        // caller handles failures in a single catch.
        if (response != InAppBillingService.RESULT_OK) {
            throw new IabException(response, message);
        }
    }

    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is rebuilt from base64 X.509 bytes on each check; a malformed key lands in
            // the catch and the purchase is rejected.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(getPublicKey(), Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes());
            // Verifies SHA1withRSA over the purchase JSON's bytes; a null or undecodable signature
            // also lands in the catch and gives false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
