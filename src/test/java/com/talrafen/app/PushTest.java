/*
 * Takes a push from an FCM data message to a stored post, then to a notification or an in-app
 * dialog, and on to the story screen it opens. setUp boots the app, writes the portal's sections
 * config into the app's files, creates the messaging service and registers a local receiver that
 * adds the pushed sid of each fetched broadcast to fetched. handOver builds the message JSON and
 * calls onMessageReceived from another thread; push also waits for that sid in fetched, so tests
 * use push whenever they read the store or the notification afterwards. The notification, its
 * channel's sound and the count of delivery broadcasts are read back through Robolectric's
 * shadows.
 */
package com.talrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;
import com.talrafen.app.push.TalrafenFirebaseMessagingService;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Pushes as FCM delivers them, and opening a pushed story. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Base of the test portal: setUp reads the sections config below it, and handOver builds each
     * push's thumbnail and feed addresses on it.
     */
    static final String SITE = "http://www.newsportal.example/";
    final Application app = RuntimeEnvironment.getApplication();
    final MNSettings settings = new MNSettings(app);
    /**
     * Synchronized because broadcasts append to it while test code reads it; fetches that were not
     * pushes add a null sid.
     */
    final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created anew for each test in setUp; handOver calls it directly rather than through FCM.
     */
    TalrafenFirebaseMessagingService service;

    /** A device where the app ran before (its sections kept), with no screen in this process. */
    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Mode 0 is MODE_PRIVATE, which overwrites the file; having the config present before any
        // screen opens is what makes this a device where the app ran before.
        try (OutputStream out = app.openFileOutput(SectionsAndCategories.SECATS_FILE, 0)) {
            out.write(new URL(SITE + "app/config/seccats.json").openStream().readAllBytes());
        }
        service = Robolectric.buildService(TalrafenFirebaseMessagingService.class).create().get();
        // Each fetched broadcast adds its pushedsid extra, which getStringExtra gives as null when
        // absent, so the two start-up fetches in the in-app dialog test make fetched hold two
        // entries before any push.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                fetched.add(i.getStringExtra("pushedsid"));
            }
        }, new IntentFilter("com.talvatix.fetchstores.fetched"));
    }

    /** A push handed over; then the app runs until its fetch is handled. */
    void push(String sid, String build, String deleteSid) throws Exception {
        handOver(sid, build, deleteSid);
        // Only the pushed sid itself ends the wait, not some other fetch; a false result fails the
        // test here.
        assertTrue(Host.runUntil(() -> fetched.contains(sid)));
        Host.runOnce();
    }

    /** FCM calls onMessageReceived on a worker thread. */
    void handOver(String sid, String build, String deleteSid) throws Exception {
        // delete_sid names a stored story the push removes, with "0" used below for none, and
        // latest_build is the build the app compares: 10 leaves hasUpgrade false in the first
        // test, while 11 sets it.
        String json = new JSONObject().put("pushed_sid", sid).put("pushed_title", "Title " + sid)
                .put("pushed_tnail", SITE + "wp-content/uploads/placeholder-" + sid + ".png")
                .put("pushed_url", SITE + "?feed=rss2&p=" + sid + "&withoutcomments=1")
                .put("latest_build", build).put("delete_sid", deleteSid).toString();
        // The whole payload travels as one JSON string under the message data key.
        RemoteMessage message = new RemoteMessage.Builder("x@fcm").addData("message", json).build();
        // The call blocks until onMessageReceived returns, so the store and fetch work it starts
        // begin before handOver returns, and any exception reaches the test wrapped in
        // ExecutionException.
        background(() -> { service.onMessageReceived(message); return null; });
    }

    static <T> T background(Callable<T> work) throws Exception {
        // Each call submits to a fresh single-thread executor and waits on get, which rethrows a
        // failure of the work as ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    static Post stored(String sid) throws Exception {
        // Database reads go through background to stay off the test's main thread; a null result
        // means no post with that sid is stored, which the delete check relies on.
        return background(() -> PostsDatabase.getInstance(RuntimeEnvironment.getApplication()).postDao().postWithId(sid));
    }

    Notification notification() {
        // Always reads the notification with id 1, and is null when none is posted, as after the
        // in-app dialog.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    boolean notified(String text) throws Exception {
        // Checks the text as well as presence, because a notification from an earlier push stays
        // under id 1 until the next one is posted.
        return Host.runUntil(() -> notification() != null
                && text.equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }

    /** The sound of the channel the notification was posted in. */
    Uri sound() {
        // The sound belongs to the notification channel, so the channel is looked up by the posted
        // notification's id; with no notification this throws NullPointerException.
        return app.getSystemService(NotificationManager.class).getNotificationChannel(notification().getChannelId()).getSound();
    }

    long deliveries() {
        // Counts every broadcast with the receive action sent so far in the test, so the numbers
        // in notificationSettingsHoldPushesBack add up across pushes.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.mnewsapp.push.RECEIVE_MESSAGE".equals(i.getAction())).count();
    }

    void pref(int key, String value) {
        // The values are list indexes as strings, and commit writes synchronously, so the next
        // push reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
    }

    /** Sets the device's zone so that the local hour now is the given one. */
    static void hour(int h) {
        // Picks the offset in -12..11 hours that brings UTC to hour h: at 22 UTC with h 7,
        // floorMod(7 - 22 + 12, 24) is 21, minus 12 gives +9, and 22 UTC is 7 in UTC+9. The zone
        // stays changed for the whole JVM until the caller restores it.
        int offset = Math.floorMod(h - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /**
     * The one-element array lets the lambda keep the intent it found; the next started activity
     * must be the story detail screen.
     */
    static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(TalrafenStoryDetailActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static Post shown(Intent intent) {
        // The story screen gets its posts as a list under POSTS, and the story opened is expected
        // at index 0.
        return intent.<Post>getParcelableArrayListExtra("POSTS").get(0);
    }

    @Test
    public void pushWithNoScreenIsStoredAndNotifiedThenOpenedFromTheNotification() throws Exception {
        // Stored beforehand, so the first push's delete_sid has a story to remove.
        background(() -> { PostsDatabase.getInstance(app).postDao().saveAll(List.of(new Post("5110", "Old", ""))); return null; });

        push("5101", "10", "5110");
        assertNull(stored("5110"));
        assertFalse(settings.hasUpgrade());
        Post post = stored("5101");
        // The stored title differs from the pushed "Title 5101", so the post was stored from the
        // fetched feed, while the notification text uses the pushed title.
        assertEquals("கோலாலம்பூரில் கனமழை: போக்குவரத்து பாதிப்பு", post.getTitle());
        // Masking with CAT_FLAG_MALAYSIA must give exactly 1 for this story.
        assertEquals(1, post.getCatFlags() & TalrafenFirebaseMessagingService.CAT_FLAG_MALAYSIA);
        assertTrue(notified("Title 5101"));
        assertNull(notification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // The first notification has no summary, and its channel plays the app's raw sound
        // resource.
        assertEquals("android.resource://com.talrafen.app/" + R.raw.notify_sound, sound().toString());

        // the custom sound turned off
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_notification_sound_key), false).commit();
        // Build 11 raises hasUpgrade; with the custom sound off the channel uses the default
        // notification sound.
        push("5102", "11", "0");
        assertTrue(settings.hasUpgrade());
        assertTrue(notified("Title 5102"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, sound());
        // Each later push before a tap adds to the summary: one earlier story gives "+1 more
        // story", two give "+2 more stories".
        assertEquals("+1 more story", notification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        push("5103", "11", "0");
        assertTrue(notified("Title 5103"));
        assertEquals("+2 more stories", notification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("5103", settings.getLastPushedSid());

        // The user taps the notification
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(TalrafenMainActivity.class, tap).setup();
        assertEquals("5103", shown(started()).getSid());
        // Opening the pushed story clears the last pushed sid to empty and the new message count
        // to zero.
        assertEquals("", settings.getLastPushedSid());
        assertEquals(0, settings.newMessageCount());
    }

    @Test
    public void twoPushesBeforeTheirFetchesNotifyTheLaterStory() throws Exception {
        // Both pushes are handed over before either fetch runs, so two started-service intents
        // wait in order.
        handOver("5103", "10", "0");
        handOver("5106", "10", "0");
        // Each intent is run by hand, the first until its fetch is broadcast, before the second
        // starts.
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TalrafenFetchPostsService.class, first).create().startCommand(0, 1);
        assertTrue(Host.runUntil(() -> fetched.contains("5103")));
        Robolectric.buildService(TalrafenFetchPostsService.class, second).create().startCommand(0, 1);
        // Though 5103 was fetched first, the notification shows the later push's title.
        assertTrue(notified("Title 5106"));
    }

    @Test
    public void notificationSettingsHoldPushesBack() throws Exception {
        // Saved and restored in finally because hour changes the default zone for the whole JVM.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Region 1 is the "No Malaysian news" choice: 5101 is still stored but sends no
            // delivery, while 5102 sends one.
            pref(R.string.pref_notification_region_key, "1");
            push("5101", "10", "0");
            assertNotNull(stored("5101"));
            assertEquals(0, deliveries());
            push("5102", "10", "0");
            assertEquals(1, deliveries());

            pref(R.string.pref_notification_region_key, "0");
            // Time 2 sends no delivery for 5103, and region 0 no longer holds it back.
            pref(R.string.pref_notification_time_key, "2");
            push("5103", "10", "0");
            assertEquals(1, deliveries());

            // Time 1 is 8:00 to 20:00: hour 7 is outside and hour 12 inside, and hour 20 adds no
            // delivery either, so only 5105 raises the count, to 2.
            pref(R.string.pref_notification_time_key, "1");
            hour(7);
            push("5104", "10", "0");
            assertEquals(1, deliveries());
            hour(12);
            push("5105", "10", "0");
            assertEquals(2, deliveries());
            hour(20);
            push("5106", "10", "0");
            assertEquals(2, deliveries());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void pushWithTheAppInFrontShowsADialogWhoseShowOpensTheStory() throws Exception {
        TalrafenMainActivity main = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        // Android hands a registered receiver the activity as its context, Robolectric the
        // activity's base context: that gets the activity's theme
        main.getBaseContext().setTheme(R.style.AppTheme);
        // Those start-up fetches add null sids to fetched, so push waits for the pushed sid
        // itself.
        assertTrue(Host.runUntil(() -> fetched.size() == 2)); // the first tabs' feeds
        push("5104", "10", "0");
        // With the screen in front the push shows a dialog instead of a notification; its positive
        // button opens the story, and no notification with id 1 is left.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("5104", shown(started()).getSid());
        assertNull(notification());
    }

    @Test
    public void sidExtraOpensAStoredStoryOrFetchesItFirst() throws Exception {
        // 5101 is stored beforehand, so the lower-case sid extra opens it with its stored title.
        background(() -> { PostsDatabase.getInstance(app).postDao().saveAll(List.of(new Post("5101", "Kept", ""))); return null; });
        ActivityController<TalrafenMainActivity> main = Robolectric.buildActivity(TalrafenMainActivity.class,
                new Intent(app, TalrafenMainActivity.class).putExtra("sid", "5101")).setup();
        assertEquals("Kept", shown(started()).getTitle());

        // Android pauses a singleTop activity in front around onNewIntent
        main.pause().newIntent(new Intent(app, TalrafenMainActivity.class).putExtra("SID", "5114")).resume();
        assertEquals("காலநிலை மாற்றம்: ஐ.நா. அறிக்கை", shown(started()).getTitle());
        assertNotNull(stored("5114"));

        // left and come back to: nothing opens again
        main.pause().resume();
        assertNull(startedLater());
        // another story fetched first opens once
        assertNull(stored("5113"));
        // 5113 is not stored before the intent, and after it opens no second start follows.
        main.pause().newIntent(new Intent(app, TalrafenMainActivity.class).putExtra("SID", "5113")).resume();
        assertEquals("5113", shown(started()).getSid());
        assertNull(startedLater());
    }

    /** An activity started within a second, as a story lookup on a worker thread would. */
    static Intent startedLater() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            Host.runOnce();
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
