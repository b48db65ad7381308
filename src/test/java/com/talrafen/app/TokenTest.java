package com.talrafen.app;

import static org.junit.Assert.*;

import com.talrafen.app.push.TalrafenFirebaseMessagingService;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: a new push token. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void newTokenIsKeptRegisteredWithThePortalAndSubscribed() throws Exception {
        Host.boot();
        TalrafenFirebaseMessagingService service = Robolectric.buildService(TalrafenFirebaseMessagingService.class).create().get();
        // FCM calls onNewToken on a worker thread; the topic subscription must not throw
        PushTest.background(() -> { service.onNewToken("fcm-token-0123456789"); return null; });

        MNSettings settings = new MNSettings(RuntimeEnvironment.getApplication());
        assertEquals("fcm-token-0123456789", settings.getFcmToksn());
        assertTrue(Host.runUntil(() -> !settings.getUserId().equals("0")));
        assertTrue(settings.getUserId(), settings.getUserId().matches("[0-9]+"));
    }
}
