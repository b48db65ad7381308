package com.talvatix.mnewsapp.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MNFirebaseMessagingService extends FirebaseMessagingService {

    //------------------------------
    // Logger constant
    public final static String TAG = MNFirebaseMessagingService.class.getSimpleName();

    /** Extra used in Intent: stores title of pushed news **/
    public static final String EXTRA_TITLE = "com.talrafen.push.EXTRA_TITLE";

    /** Extra used in Intent: stores RSS url of pushed news **/
    public static final String EXTRA_RSS_URL = "com.talrafen.push.RSS_URL";

    /** Extra used in Intent: stores section for push category **/
    public static final String EXTRA_CATFLAGS = "com.talrafen.push.EXTRA_CATEGORY";

    /** Extra used in Intent: stores id of pushed story (if applicable) **/
    public static final String EXTRA_SID = "com.mnewsapp.push.EXTRA_SID";


    /** Action used in Intent:  message from push received notification **/
    public static final String PUSH_MESSAGE_RECEIVED_ACTION = "com.mnewsapp.push.RECEIVE_MESSAGE";

    // Result extra key used by Broadcast Receivers to mark a message as handled
    public static final String HANDLED_MESSAGE = "com.mnewsapp.push.HANDLED_MESSAGE";

    //-------------------------------------
    // Notification ID constants

    public static final int NID_NEWMESSAGE = 1;

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("NEW_TOKEN", token);

        if (token != null && token.length()> 10)
            sendRegistrationToServer(token);

    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();
        String pushMsg = data.get("message");
        Context context = getApplicationContext();

        processPushedData(context, data);
        processPushedMessage(context, pushMsg);
    }


    /**
     * Persist token to third-party servers.
     *
     * Modify this method to associate the user's FCM InstanceID token with any server-side account
     * maintained by your application.
     *
     * @param token The new token.
     */
    protected void sendRegistrationToServer(String token) {


        // This method has be overidden in child class

        // Add custom implementation, as needed.

    }

    // Flag an upgrade when the given build number is newer than the installed one
    protected void checkBuildNumber(Context context, String build) {
        try {
            MNSettings sp = new MNSettings(context);
            int loggedBuild = Integer.parseInt(build);
            if(loggedBuild>sp.appVersionCode) {
                sp.setHasUpgrade(true);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * Returns bitmap of remote image.  Cannot return this directly because network
    * connections can only be attempted inside async task.  This async task
    * is used only to fetch thumbnail
     */
    public class ThumbnailFetcher extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                // Usually only 1 (first) url would be set
                String mLogoUrl = args[0];

                try {
                    bitmap = BitmapFactory.decodeStream(new URL(mLogoUrl)
                            .openConnection().getInputStream());

                }catch(MalformedURLException e) {
                    Log.e(TAG, e.getLocalizedMessage());

                }
            }catch(Exception e){
                if(e.getLocalizedMessage()!=null)
                    Log.e(TAG, e.getLocalizedMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            postNotificationWithThumbnail(bitmap);
        }

    }



    //--------------------------------------------
    // Hooks for derived classes


    /** Entry point for custom app for processing push data **/
    protected boolean processPushedData(Context context, Map<String, String> data){

        // For Derived classes to override/implement
        return true;
    }


    /** Override this to handle pushed message **/
    protected boolean processPushedMessage(Context context, String pushMsg) {

        // For Derived classes to override/implement
        return true;
    }


    /*
     * Post notification Override this by derived classes for it's desired implementation
     * of posting notification.
     */
    protected void postNotificationWithThumbnail(Bitmap thumbnail) {

        // This method has be overidden in child class

        // Add custom implementation, as needed.

    }
}
