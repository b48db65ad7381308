package com.talvatix.mnewsapp.push;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MNFirebaseUtilities extends MNSettings {

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9009;
    protected Context mContext;
    protected String regId;
    public String SENDER_ID;
    protected static final String TAG = MNFirebaseUtilities.class.getSimpleName();

    private static final int REG_CHECK_INTERVAL = 86400;
    private static final String REG_TIME_LAPSE_KEY = "com.mnapps.regtimelapse";

    // Retry settings for posting the registration to the server
    private static final int REGISTRATION_MAX_ATTEMPTS = 5;
    private static final int REGISTRATION_SPIKE_BACK_OFF_MS = 2000;


    public MNFirebaseUtilities(Context context) {
        super(context);

        mContext = context;
        SENDER_ID = context.getResources().getString(R.string.app_id);

    }

    public void registerForNotificationsIfRequired() {

        String regId = getRegistrationId();
        String userID = getUserId();
        if (regId.length()>0 && userID.length() > 0) {
            // Got regId and userID... so do nothing here
            Log.d(TAG, "User ID and Reg ID are in place.  All good!");
            return;
        }

        // Force new token here
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Asked once the old id is gone, so its deletion cannot void the new token
                Log.d(TAG, "Getting new token");
                FirebaseInstanceId.getInstance().getToken();
            }
        }).start();

        storeRegistrationId("");


    }

    /**
     * Gets the current registration ID for application, if there is one.
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        String registrationId = sp.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (appBuildChanged()) {

            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * @return Application's version build.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the token with the backend asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground(final String regToken) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";

                regId = regToken;
                boolean buildChanged = appBuildChanged();
                if(regId.equals(getRegistrationId()) && !buildChanged) {
                    Log.i(TAG, "Same .... no need to send to backend again");

                }
                else {
                    // Here sending to backend; persist the regID only once the server has it -
                    // no need to register again.
                    if (sendRegistrationIdToBackend()) {
                        storeRegistrationId(regId);
                    }
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                Log.i(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }

    /*
    * Returns true if the app build differs from the one saved with the registration
     */
    private boolean appBuildChanged(){
        final int registeredVersion = sp.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        return registeredVersion != currentVersion;
    }



    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);

        spEditor.putString("registration_id", regId);

        spEditor.putInt("appVersion", appVersion);

        spEditor.commit();
    }

    /**
     * Stores the user id in the application's settings.
     */
    private static void storeUserId(Context context, String userId) {
        MNSettings sp = new MNSettings(context);
        sp.setUserId(userId);
    }

    /**
     * Sends the registration ID to the server over HTTP.
     * @return true once the server has taken it
     */
    private boolean sendRegistrationIdToBackend() {
        Random random = new Random();
        String regUrl = mContext.getString(R.string.push_register_url);

        Map<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("appId", SENDER_ID);

        PackageManager pm = mContext.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(mContext.getPackageName(), 0);
            params.put("appVersion", info.versionName);
            params.put("appBuild", info.versionCode+"");
        }catch(Exception e) {
            Log.i(TAG, "Package Name not found!");
            params.put("appVersion", "NOT FOUND!!!" );
        }

        params.put("devId", "");
        params.put("osType", "Android");
        params.put("osVer", Build.VERSION.RELEASE);

        // Additiona build data
        params.put("buildManufacturer", Build.MANUFACTURER);
        params.put("buildProduct", Build.PRODUCT);
        params.put("buildModel", Build.MODEL);

        // For debugging locale
        params.put("devLocale", Locale.getDefault().getLanguage());
        params.put("devicename", "Android");

        // Test for screen density
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        params.put("density", dm.density+"");
        params.put("scaledDensity", dm.scaledDensity+"");
        params.put("densityDpi", dm.densityDpi+"");
        params.put("heightPixels", dm.heightPixels+"");
        params.put("widthPixels", dm.widthPixels+"");

        // Check for activated app
        final String TALRAFEN_SENDER_ID = "YOUR_SENDER_ID";
        final String TALRAFEN_SENDER_ID_NEW = "YOUR_NEW_SENDER_ID";
        if(SENDER_ID.equals(TALRAFEN_SENDER_ID) || SENDER_ID.equals(TALRAFEN_SENDER_ID_NEW)) {

            // For these sender ids, if the user id is not set yet, try to
            // reuse the older userId kept before the push key update
            String userId = getUserId();
            if (userId.equals("0")) {

                String oldUserId = getOldUserId("com.bdn.settings.userid");
                Log.d(TAG, "old user id is: " + oldUserId);

                // Only set the old user id if it is set
                if (!oldUserId.equals("0")) {
                    Log.d(TAG, "Setting user id from old user id: " + oldUserId);
                    setUserId(oldUserId);
                }
            }
        }

        String userId = getUserId();
        params.put("userId", userId);

        params.put("usesFcm", mContext.getString(R.string.uses_fcm));


        // As the server might be down, we will retry it a couple
        // times.

        long backoffTime = REGISTRATION_SPIKE_BACK_OFF_MS + random.nextInt(1000);
        for (int i = 1; i <= REGISTRATION_MAX_ATTEMPTS; i++) {
            try {
                post(mContext, regUrl, params);
                return true;

            } catch (IOException e) {
                if (i == REGISTRATION_MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Thread.sleep(backoffTime);
                } catch (InterruptedException e1) {
                    // Activity finished before we complete - exit.
                    Thread.currentThread().interrupt();
                    return false;
                }
                backoffTime *= 2;

            }
        }
        return false;
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params request parameters.
     *
     * @throws IOException propagated from POST.
     */
    public static void post(Context context, String endpoint, Map<String, String> params)
            throws IOException {

        URL url;
        try {
            url = new URL(endpoint);

        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));

            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();

        byte[] bytes = body.getBytes();
        // Now, POST request
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);



            // handle the response
            int status = conn.getResponseCode();
            String respMsg = conn.getResponseMessage();

            Log.i(TAG, "Received response from server: " + respMsg);
            if(status == HttpURLConnection.HTTP_OK) {
                // Read the response
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    Log.i(TAG, "Received text from server: " + inputLine);
                    if(inputLine.contains("REGOK") || inputLine.contains("DEV")) {
                        String userId = inputLine.substring(inputLine.indexOf(':')+1);
                        userId = userId.substring(userId.indexOf('-')+1).trim();
                        Log.i(TAG, "   User Id is: '" + userId + "'");

                        // Store user id
                        storeUserId(context, userId);

                    }
                }
                in.close();
            }

            // If response is not success
            if (status != HttpURLConnection.HTTP_OK) {

                out.close();
                throw new IOException("Post failed with error code " + status);
            }
            out.close();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(final AppCompatActivity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {

                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(
                        activity,
                        resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST,
                        new DialogInterface.OnCancelListener(){

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Notifications will not be received in this case.
                                Log.d(TAG, "What should i do here?");
                            }
                        }
                        );
                dlg.show();


            } else {
                Log.i(TAG, "isGooglePlayServicesAvailable() returned false. This device is not supported for push.");
            }
            return false;
        }
        return true;
    }

}
