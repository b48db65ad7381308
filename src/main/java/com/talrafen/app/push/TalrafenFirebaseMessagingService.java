/*
 * Handles incoming push messages for news posts. processPushedData parses the pushed JSON into
 * instance fields, deletes a post when the server names one, and starts TalrafenFetchPostsService
 * for the pushed feed URL. A local-broadcast receiver then waits for the fetched posts. When a
 * single fetched post matches the pushed SID, it is filtered by the user's region and time-of-day
 * settings and offered to other receivers through an ordered broadcast; if none marks it handled,
 * a thumbnail fetch is started, and postNotificationWithThumbnail takes a bitmap and posts the
 * notification from the stored fields. The pushed fields are shared mutable state, so a later push
 * overwrites what a pending receiver and the notification read.
 */
package com.talrafen.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.push.MNFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talrafen.app.R;
import com.talrafen.app.TalrafenFetchPostsService;
import com.talrafen.app.TalrafenMainActivity;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclass of MNFirebaseMessagingService; the action, extra, result-key and notification-id
 * constants used below are not declared here and come from its supertypes.
 */
public class TalrafenFirebaseMessagingService extends MNFirebaseMessagingService {
    private static final String TAG =  TalrafenFirebaseMessagingService.class.getSimpleName();

    /**
     * Bit in a post's category flags for Malaysian news, tested with a mask so other bits don't
     * matter; e.g. flags 0x03 still match.
     */
    public static final int CAT_FLAG_MALAYSIA = 0x01;

    /**
     * These fields hold the latest push and are read later by the fetch receiver and the
     * notification builder, so a second push arriving before the first fetch replies replaces the
     * values the first reply will use.
     */
    int mCatFlags = 0;
    String mSid = "";
    String mTitle= "";
    String mTnUrl= "";
    String mRssUrl= "";
    String mBuild= "";
    String mDeleteSid= "";
    /**
     * Set at the start of processPushedData, before the receiver is registered, so the receiver
     * and postNotificationWithThumbnail have a context to use.
     */
    Context mContext;
    /**
     * The single post from the matching fetch; the ordered-broadcast result callback reads its
     * thumbnail URL when it runs.
     */
    Post mPushedPost;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New Token received");
        MNSettings settings = new MNSettings(getApplicationContext());

        // Stores and registers the token unless the user id is "0" and the token equals the stored
        // one; e.g. id "0" with an unchanged token sends nothing, while any other id re-registers
        // even an unchanged token.
        if (! settings.getUserId().equals("0") || ! settings.getFcmToken().equals(token)) {
            settings.setFcmToken(token);
            sendRegistrationToServer(token);
        }
    }


    @Override
    protected boolean processPushedData(Context context, Map<String, String> data) {
        mContext = context;
        // The payload is one JSON string under "message". Each getString throws when its key is
        // missing, and a null message fails on parsing; the catch then skips deletion, the fetch
        // and analytics, yet the method still returns true.
        String message = data.get("message");
        try {
            JSONObject jsonObject = new JSONObject(message);

            mSid = jsonObject.getString("pushed_sid");
            mTitle = jsonObject.getString("pushed_title");
            mTnUrl = jsonObject.getString("pushed_tnail");
            mRssUrl = jsonObject.getString("pushed_url");
            mBuild = jsonObject.getString("latest_build");
            mDeleteSid = jsonObject.getString("delete_sid");

            // The value "0" and any string containing "%" are treated as no deletion request; any
            // other SID is deleted on the calling thread.
            if( mDeleteSid != null && ! mDeleteSid.equals("0")  && ! mDeleteSid.contains("%")) {
                PostsDatabase.getInstance(mContext).postDao().deletePostWithId(mDeleteSid);
                Log.d(TAG, "Deleted SID " + mDeleteSid);
            }

            checkBuildNumber(context, mBuild);

            // Registered before startService so the fetch result cannot arrive before anyone
            // listens for it.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    mStoryFetchedMessageReceiver, new IntentFilter(MNFetchStoriesService.MSG_STORIES_FETCHED));

            // The fetch carries the pushed SID so the receiver can tell this push's reply from
            // others; EXTRA_CHECK_LAPSE is passed as false.
            Intent i = new Intent(this, TalrafenFetchPostsService.class);
            i.putExtra(MNFetchStoriesService.EXTRA_FEED_URL, mRssUrl);
            i.putExtra(MNFetchStoriesService.EXTRA_CHECK_LAPSE, false);
            i.putExtra(MNFetchStoriesService.EXTRA_PUSHED_SID, mSid);
            startService(i);

            // Firebase Analytics
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Logs the push as a SELECT_CONTENT event whose item id is prefixed; e.g. SID 123
            // gives "pushedSid-123".
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "pushedSid-" + mSid);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mTitle);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "android");

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void sendRegistrationToServer(String token) {
        // Registers the token in the background through MNFirebaseUtilities, then subscribes to a
        // fixed topic; both run on every token change that passes onNewToken's check.
        MNFirebaseUtilities utilities = new MNFirebaseUtilities(getApplicationContext());
        Log.d(TAG, "Registering token");
        utilities.registerInBackground(token);

        String topic = "AllStoriesANDROID";

        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * Handles MSG_STORIES_FETCHED broadcasts; the posts arrive as a parcelable list under "POSTS",
     * and only a list of exactly one post is treated as a possible pushed story.
     */
    private BroadcastReceiver mStoryFetchedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            List<Post> postList =  bundle.getParcelableArrayList("POSTS");
            Log.d(TAG, "Received " + postList.size() + " stories");

            // Zero posts or several means the reply is not a single pushed story, so nothing is
            // saved or shown.
            if( postList.size() != 1 ) {
                Log.d(TAG, "Post size is either zero or > 1");
                if( mSid.equals(bundle.getString(MNFetchStoriesService.EXTRA_PUSHED_SID))) {
                    // the pushed story's own fetch has come, though without it
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(
                            mStoryFetchedMessageReceiver);
                }
                return;
            }


            // persist in DB
            new Thread(() -> PostsDatabase.getInstance(context).postDao().saveAll(postList)).start();

            // confirm if this is one we pushed
            mPushedPost = postList.get(0);
            // The post is saved before the SID check, so a one-post reply for another story is
            // still stored, though nothing is shown for it.
            String pushedSid = mPushedPost.getSid();
            Log.d(TAG, String.format("... received notification that content has been fetched for SID %s", pushedSid));

            // Only the reply for the SID of the latest push goes on to filtering and display, and
            // only it unregisters the receiver.
            if( mSid.equals(pushedSid)) {

                mCatFlags = mPushedPost.getCatFlags();
                boolean deliverToUser = true;

                MNSettings setting = new MNSettings(mContext);

                // Region setting 1 blocks posts carrying the Malaysia bit; e.g. catFlags 0x01 with
                // region 1 is dropped, while any other region value lets it through.
                if( ((mCatFlags & CAT_FLAG_MALAYSIA) == CAT_FLAG_MALAYSIA) &&
                        setting.selectedNotificationRegion() == 1) {
                    Log.d(TAG, "User does not want notifications on Malaysian news!");
                    deliverToUser = false;
                }

                // A time setting of 0 or less means no limit, 1 allows hours 8 through 19, and any
                // other positive value blocks all; e.g. 07:59 gives hour 7 and 20:00 gives hour
                // 20, both blocked, while 19:30 passes.
                int selectedNotificationTime = setting.selectedNotificationTime();
                if(  selectedNotificationTime > 0 ) {  // Restricted notification times
                    Calendar h = Calendar.getInstance();
                    h.setTime(new Date());
                    int hour = h.get(Calendar.HOUR_OF_DAY);
                    if(selectedNotificationTime == 1) {
                        if( 8 > hour ||  20 <= hour ) {
                            deliverToUser = false;
                        }
                        Log.d(TAG, "User does not want notifications before 8am and after 8pm!");
                    } else {
                        Log.d(TAG, "User does not want notifications at all!");
                        deliverToUser = false;
                    }
                }

                if(deliverToUser) {
                    // The ordered broadcast lets UI receivers claim the message by setting
                    // HANDLED_MESSAGE to 1 in the result extras; the final receiver passed here
                    // runs last and reads them.
                    Intent pushMessageIntent = new Intent(PUSH_MESSAGE_RECEIVED_ACTION);
                    pushMessageIntent.putExtra(EXTRA_SID, mSid);
                    pushMessageIntent.putExtra(EXTRA_TITLE, mTitle);
                    pushMessageIntent.putExtra(EXTRA_CATFLAGS, mPushedPost.getCatFlags());
                    pushMessageIntent.putExtra(EXTRA_RSS_URL, mRssUrl);
                    mContext.sendOrderedBroadcast(pushMessageIntent,
                            null, new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // getResultExtras(true) yields an empty bundle when no
                                    // receiver set one, so the default 0 applies and the thumbnail
                                    // path is taken.
                                    Bundle extras = getResultExtras(true);
                                    int uiHandled = extras.getInt(HANDLED_MESSAGE, 0);

                                    if (uiHandled != 1) {
                                        // mPushedPost is read when this callback runs, not when
                                        // the broadcast was sent.
                                        new ThumbnailFetcher().execute(mPushedPost.getTnailUrl(), "0");
                                    } else {
                                        Log.i(TAG, "Message handled by UI. Is there anything to do?");
                                    }
                                }
                            }, null, Activity.RESULT_OK, null, null);

                }

                // we only need it once: for the pushed story's own fetch
                LocalBroadcastManager.getInstance(context).unregisterReceiver(
                        mStoryFetchedMessageReceiver);
            }
        }
    };


    @Override
    public void postNotificationWithThumbnail(Bitmap bitmap) {
        // Tapping opens TalrafenMainActivity with the SID. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent, so its SID extra is replaced by the newest push.
        Intent intent = new Intent(mContext, TalrafenMainActivity.class);
        intent.putExtra(EXTRA_SID, mSid);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        MNSettings setting = new MNSettings(mContext);
        // Read before this push is counted; the value drives the summary line, and the settings
        // are updated only after notify.
        int pushMessageCount = setting.newMessageCount();
        Log.i(TAG, "Existing new PushMessageCount: " + pushMessageCount);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel created again under a deleted id gets its old settings back, so each sound
        // setting has a channel id of its own
        String channelId = setting.playCustomNotificationSound() ? "com.talrafen.app.channel.409"
                : "com.talrafen.app.channel.408";
        // On API 26 and later each call deletes the app's channels and recreates the one for the
        // current sound setting; earlier versions have no channels and ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                // Clean up
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                // Every channel of the app is deleted here, including
                // "com.talrafen.app.channel.2". The channel of the current sound setting is then
                // created.
                for (int i=0; channels != null && i < channels.size(); i++) {
                    notificationManager.deleteNotificationChannel(channels.get(i).getId());
                }
            }
            CharSequence name = "my_channel";
            String description = "Talrafen Notification";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, name, importance);
            notificationChannel.setDescription(description);
            // The channel sound is set only for the custom option; otherwise a high-importance
            // channel keeps the system default sound.
            if( setting.playCustomNotificationSound()) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                Uri notificationSound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.notify_sound);
                notificationChannel.setSound(notificationSound, attributes);
            }
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, channelId);

        String notificationTitle = mTitle;
        // With glyph encoding on, only the collapsed text and ticker get the converted title; the
        // inbox line below still uses the original mTitle.
        if( MNUtils.useGlyphEncoding()) {
            notificationTitle = MNTamilUtils.unicodeTamilToLatin(mTitle);
        }

        notificationBuilder
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.icon_small)
                .setColor(getResources().getColor(R.color.color_primary))
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(notificationTitle)
                .setTicker(notificationTitle)
                .setLights(Color.RED, 500, 500)
                .setContentIntent(notifyPendingIntent);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(mContext.getString(R.string.app_name));
        inboxStyle.addLine(mTitle);
        // The summary counts earlier pushes; e.g. count 3 outside Tamil gives "+3 " followed by
        // the ui_push_more and plural strings, while a "ta" locale puts ui_push_more first and the
        // number without a plus sign.
        if(pushMessageCount > 0) {
            String itemText;
            if (pushMessageCount == 1)
                itemText = getResources().getString(R.string.ui_push_more_singular);
            else
                itemText = getResources().getString(R.string.ui_push_more_plural);

            String summaryText = getResources().getString(R.string.ui_push_more);
            if ( Locale.getDefault().getLanguage().toLowerCase().startsWith("ta")) {
                inboxStyle.setSummaryText(String.format("%s %d %s", summaryText, pushMessageCount, itemText));
            } else {
                inboxStyle.setSummaryText(String.format("+%d %s %s", pushMessageCount, summaryText, itemText));
            }
        }

        notificationBuilder.setStyle(inboxStyle);

        Notification notification = notificationBuilder.build();

        // Set on the built Notification so the system removes it when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;  // Purge on tap

        // These default, sound and vibrate fields take effect before API 26; from 26 on, the
        // channel created above governs sound and vibration.
        if( setting.playCustomNotificationSound()) {
            // blend customized sound and flash
            notification.defaults = Notification.DEFAULT_LIGHTS;

            // Silent mode keeps lights only, vibrate mode adds vibration, and normal mode attaches
            // the bundled raw sound.
            switch (((AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()){
                case AudioManager.RINGER_MODE_SILENT:

                    Log.i(TAG,"Silent mode");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.i(TAG,"Vibrate mode");
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.i(TAG,"Normal mode");
                    String uriString = "android.resource://" + mContext.getPackageName() + "/" + R.raw.notify_sound;
                    Log.i(TAG, uriString);
                    notification.sound = Uri.parse(uriString);
                    break;
                default:
                    Log.i(TAG,"Default RingerMode unhandled");
                    break;
            }
        } else {
            // Without the custom option the system default sound and lights are used.
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        }

        // The fixed id NID_NEWMESSAGE means each new push replaces the previous notification
        // instead of stacking. postLocalNotificationWithThumbnail uses the same id.
        notificationManager.notify(NID_NEWMESSAGE, notification);

        Log.i(TAG, "Incrementing PushMessageCount");
        // Runs only after notify, so the count reflects notifications actually posted, and the
        // last pushed SID is the one just shown.
        setting.addNewHighlightsCount();
        setting.setLastPushedSid(mSid);
    }

    /**
     * Posts a notification with fixed texts and the launcher icon on channel
     * "com.talrafen.app.channel.2", creating that channel first on API 26 and later.
     */
    protected void postLocalNotificationWithThumbnail() {
        Uri notificationSoundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notify_sound);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel only updates its name and description, so the sound
            // and lights here apply when the channel is first created or recreated after
            // postNotificationWithThumbnail deletes it.
            NotificationChannel notificationChannel = new NotificationChannel("com.talrafen.app.channel.2",
                    "com.talrafen.app.channel.news",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription("Talrafen News Channel");
            notificationChannel.setSound(notificationSoundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.talrafen.app.channel.2")
                .setSmallIcon(R.drawable.icon_small)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setTicker("Ticker Title")
                .setContentTitle("Content Title")
                .setContentText("Content Text")
                .setAutoCancel(true)
                .setLights(Color.BLUE, 300, 1000)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT);
        // Before API 26 there is no channel to carry the sound, so it is set on the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(notificationSoundUri);
        }
        if (notificationManager != null) {
            // Uses NID_NEWMESSAGE as well, so it replaces any push notification already showing.
            notificationManager.notify(NID_NEWMESSAGE, builder.build());
        }
    }
}
