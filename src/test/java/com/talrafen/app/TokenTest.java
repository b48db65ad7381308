/*
 * Checks push token handling against the portal. A token given to the messaging service must be
 * stored and registered, until MNSettings holds a numeric user id. A token whose registration
 * failed because the register address was unreachable must succeed on a later call with the same
 * token. The second test waits in real time, so it takes at least 45 seconds.
 */
package com.talrafen.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talrafen.app.push.TalrafenFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new push token. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void newTokenIsKeptRegisteredWithThePortalAndSubscribed() throws Exception {
        Host.boot();
        TalrafenFirebaseMessagingService service = Robolectric.buildService(TalrafenFirebaseMessagingService.class).create().get();
        // FCM calls onNewToken on a worker thread; the topic subscription must not throw
        PushTest.background(() -> { service.onNewToken("fcm-token-0123456789"); return null; });

        MNSettings settings = new MNSettings(RuntimeEnvironment.getApplication());
        assertEquals("fcm-token-0123456789", settings.getFcmToken());
        // The user id stays "0" until a registration answer is stored; runUntil reports whether
        // that happened.
        assertTrue(Host.runUntil(() -> !settings.getUserId().equals("0")));
        // The failure message is the stored id; it must be digits only.
        assertTrue(settings.getUserId(), settings.getUserId().matches("[0-9]+"));
    }

    @Test
    public void tokenThePortalDidNotTakeIsSentAgain() throws Exception {
        Host.boot();
        Application app = RuntimeEnvironment.getApplication();
        Resources r = app.getResources();
        // the portal down: nothing answers at its register address
        Resources down = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.push_register_url ? "http://127.0.0.1:9/app/push/register.php" : r.getString(id);
            }
        };
        // Only this wrapper sees the changed Resources, which swap the register URL and pass every
        // other id to the real resources.
        new MNFirebaseUtilities(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return down;
            }
        }).registerInBackground("fcm-token-down");
        Thread.sleep(45000); // five attempts and their back-off

        // up again: the same token is sent
        new MNFirebaseUtilities(app).registerInBackground("fcm-token-down");
        MNSettings settings = new MNSettings(app);
        assertTrue(Host.runUntil(() -> !settings.getUserId().equals("0")));
    }
}
