/*
 * Drives the subscription screen twice: once for a user who owns nothing, who taps Subscribe and
 * then gets a purchase result that must not subscribe them, and once with a purchase already
 * listed, where the screen shows the status and its button opens the store page. Both tests judge
 * the result by MNSettings and by the screen's text and button.
 */
package com.talrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.OwnedPurchases;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscription screen, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Purchase JSON used by both tests; autoRenewing is true, matching the renewal sentence the
     * second test expects.
     */
    static final String PURCHASE = "{\"productId\":\"mn_subscription\",\"autoRenewing\":true}";

    @Test
    public void newUserSubscribesButTheStoreLeavesThemUnsubscribed() throws Exception {
        TalrafenMainActivity main = AboutFeedbackTest.open(R.id.nav_app_subs);
        assertEquals(main.getString(R.string.subs_information), ((TextView) main.findViewById(R.id.subs_info)).getText().toString());
        Button subscribe = main.findViewById(R.id.subscribe_button);
        assertEquals("Subscribe", subscribe.getText().toString());
        subscribe.performClick();
        // The billing stub answers every buy request with RESULT_BILLING_UNAVAILABLE, so the tap
        // and one run of pending work must leave no subscription saved.
        Host.runOnce();
        MNSettings settings = new MNSettings(main);
        assertFalse(settings.isSubscribed());

        // A forged purchase result: the app's key verifies no signature
        Fragment screen = PreferencesTest.page(main, 0);
        screen.onActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, PURCHASE)
                .putExtra(InAppBillingService.INAPP_DATA_SIGNATURE, "c2lnbmVk"));
        assertFalse(settings.isSubscribed());
    }

    @Test
    public void subscriberSeesTheStatusAndChecksItInTheStore() throws Exception {
        // Listed before the screen opens, so the screen has an owned purchase from its start; the
        // finally clears it even when an assertion fails, so no later test inherits it.
        OwnedPurchases.list().add(PURCHASE);
        try {
            TalrafenMainActivity main = AboutFeedbackTest.open(R.id.nav_app_subs);
            assertEquals("You have a subscription. Thank you!\n\nIt renews automatically.",
                    ((TextView) main.findViewById(R.id.subs_info)).getText().toString());
            Button check = main.findViewById(R.id.subscribe_button);
            assertEquals("Check status", check.getText().toString());
            check.performClick();
            // Robolectric records a started activity instead of launching it; this reads the one
            // the Check status tap started.
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.talrafen.app", store.getDataString());
        } finally {
            OwnedPurchases.list().clear();
        }
    }
}
