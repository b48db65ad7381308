/*
 * Checks MNSettings on a fresh Robolectric application, whose preferences start empty in each
 * test. So the first time-lapse check and the default list values are read before anything is
 * stored.
 */
package com.talvatix.mnewsapp.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MNSettings' rules: time lapses, and list preferences read before any choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final MNSettings settings = new MNSettings(RuntimeEnvironment.getApplication());

    @Test
    public void timeLapsesAllowAnActionOnceTheSecondsHavePassed() {
        // No time is stored yet, so the first check passes, and the true argument stores now as
        // the key's time; the next check fails.
        assertTrue(settings.timeOkForActionWithKey("feed", 20, true));
        assertFalse(settings.timeOkForActionWithKey("feed", 20, true));
        settings.resetTimeLapseForKey("feed", -15);
        assertFalse(settings.timeOkForActionWithKey("feed", 20, true));
        // not ok, so not reset: 15 s have still passed
        assertTrue(settings.timeOkForActionWithKey("feed", 15, true));
        // False, because the passing call above reset the time to now.
        assertFalse(settings.timeOkForActionWithKey("feed", 15, false));

        // TalrafenMainActivity keeps the interstitial time 9 minutes back; the story pages wait 10
        settings.resetTimeLapseForKey("com.talvatix.mnewsapp.last_interstitial", -540);
        // Nine minutes back: a 540 s lapse is over, a 600 s one is not.
        assertTrue(settings.timeOkForActionWithKey("com.talvatix.mnewsapp.last_interstitial", 540, false));
        assertFalse(settings.timeOkForActionWithKey("com.talvatix.mnewsapp.last_interstitial", 600, false));
    }

    @Test
    public void listPreferencesReadTheirFirstChoiceBeforeAnyIsSaved() {
        assertEquals(3, settings.delStoriesOlderThanDays());
        assertTrue(settings.useSystemLanguage());
        assertEquals(0, settings.selectedNotificationTime());
        assertEquals(0, settings.selectedNotificationRegion());
        assertTrue(settings.playCustomNotificationSound());
    }
}
