package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.data.Constants;

/**
 * The app's settings, kept in the default SharedPreferences, which the preference screens write
 * too. List preferences store the index of the choice in their array, as a string.
 */
public class MNSettings {

    protected static final String TAG = MNSettings.class.getSimpleName();

    private static final String KEY_HAS_NIGHT_MODE = "com.talvatix.mnewsapp.hasnightmode";
    private static final String KEY_NIGHT_MODE = "com.talvatix.mnewsapp.nightmode";
    private static final String KEY_ADMIN = "com.talvatix.mnewsapp.admin";
    private static final String KEY_SUBSCRIBED = "com.talvatix.mnewsapp.subscribed";
    private static final String KEY_AUTORENEWING = "com.talvatix.mnewsapp.autorenewing";
    private static final String KEY_NEWS_REGION = "com.talvatix.mnewsapp.newsregion";
    private static final String KEY_LAST_SECTION = "com.talvatix.mnewsapp.lastsection";
    private static final String KEY_LAST_PUSHED_SID = "com.talvatix.mnewsapp.lastpushedsid";
    private static final String KEY_USER_ID = "com.talvatix.mnewsapp.userid";
    private static final String KEY_OLD_USER_ID = "com.bdn.settings.userid";
    private static final String KEY_FCM_TOKEN = "com.talvatix.mnewsapp.fcmtoken";
    private static final String KEY_LAST_RUN_VERSION = "com.talvatix.mnewsapp.lastrunversion";
    private static final String KEY_NEW_MESSAGES = "com.talvatix.mnewsapp.newmessages";
    private static final String KEY_HAS_UPGRADE = "com.talvatix.mnewsapp.hasupgrade";
    private static final String KEY_TEXT_ZOOM = "com.talvatix.mnewsapp.textzoom";
    private static final String KEY_LAST_SECCATS_FILE = "com.talvatix.mnewsapp.lastseccatsfile";

    /** Index of Tamil in R.array.pref_locales */
    private static final int LOCALE_TAMIL = 1;

    protected SharedPreferences sp;
    protected SharedPreferences.Editor spEditor;
    public int appVersionCode;
    private Context context;

    public MNSettings(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        spEditor = sp.edit();
        try {
            appVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + e.getMessage());
        }
    }

    private void putBoolean(String key, boolean value) {
        spEditor.putBoolean(key, value);
        spEditor.commit();
    }

    private void putInt(String key, int value) {
        spEditor.putInt(key, value);
        spEditor.commit();
    }

    private void putString(String key, String value) {
        spEditor.putString(key, value);
        spEditor.commit();
    }

    /** The index a list preference stored under the key named by the string resource. */
    private int listIndex(int keyResId) {
        return Integer.parseInt(sp.getString(context.getString(keyResId), "0"));
    }

    public boolean hasNightMode() {
        return sp.getBoolean(KEY_HAS_NIGHT_MODE, false);
    }

    public void setHasNightMode(boolean hasNightMode) {
        putBoolean(KEY_HAS_NIGHT_MODE, hasNightMode);
    }

    public boolean inNightMode() {
        return sp.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void setNightMode(boolean nightMode) {
        putBoolean(KEY_NIGHT_MODE, nightMode);
    }

    /** Keeps now plus the given seconds (which may be negative) as the time of the key's action. */
    public void resetTimeLapseForKey(String key, int seconds) {
        spEditor.putLong(key, System.currentTimeMillis() / 1000 + seconds);
        spEditor.commit();
    }

    /**
     * True when no time is kept under the key, or at least the given seconds have passed since
     * it; then, with reset, now is kept.
     */
    public boolean timeOkForActionWithKey(String key, int seconds, boolean reset) {
        long now = System.currentTimeMillis() / 1000;
        boolean ok = !sp.contains(key) || now - sp.getLong(key, 0) >= seconds;
        if (ok && reset) {
            resetTimeLapseForKey(key, 0);
        }
        return ok;
    }

    public boolean useSystemLanguage() {
        return listIndex(R.string.pref_locale_key) != LOCALE_TAMIL;
    }

    public boolean isAdminUser() {
        return sp.getBoolean(KEY_ADMIN, false);
    }

    public void setAdminUser(boolean admin) {
        putBoolean(KEY_ADMIN, admin);
    }

    public boolean isSubscribed() {
        return sp.getBoolean(KEY_SUBSCRIBED, false);
    }

    public void setSubscribed(boolean subscribed) {
        putBoolean(KEY_SUBSCRIBED, subscribed);
    }

    public boolean isAutorenewing() {
        return sp.getBoolean(KEY_AUTORENEWING, false);
    }

    public void setAutorenewing(boolean autorenewing) {
        putBoolean(KEY_AUTORENEWING, autorenewing);
    }

    /** Subscribers and admins see no ads. */
    public boolean hideAds() {
        return isSubscribed() || isAdminUser();
    }

    public int selectedNewsRegion() {
        return sp.getInt(KEY_NEWS_REGION, 0);
    }

    public void setSelectedNewsRegion(int region) {
        putInt(KEY_NEWS_REGION, region);
    }

    /** The last news section read; Tamil news (1) before any choice. */
    public int lastSectionId() {
        return sp.getInt(KEY_LAST_SECTION, Constants.SECTION_ID_TAMIL);
    }

    public void setLastSectionId(int sectionId) {
        putInt(KEY_LAST_SECTION, sectionId);
    }

    public String getLastPushedSid() {
        return sp.getString(KEY_LAST_PUSHED_SID, "");
    }

    public void setLastPushedSid(String sid) {
        putString(KEY_LAST_PUSHED_SID, sid);
    }

    /** "0" until the portal gives one. */
    public String getUserId() {
        return sp.getString(KEY_USER_ID, "0");
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    /** The user id an older version kept under the given key, or "0". */
    public String getOldUserId(String key) {
        Object oldUserId = sp.getAll().get(key);
        return oldUserId == null ? "0" : String.valueOf(oldUserId);
    }

    public String getFcmToken() {
        return sp.getString(KEY_FCM_TOKEN, "");
    }

    public void setFcmToken(String token) {
        putString(KEY_FCM_TOKEN, token);
    }

    /** True while the settings of an older version of the app are still kept. */
    public boolean isOldDataPresent() {
        return sp.contains(KEY_OLD_USER_ID);
    }

    public int lastRunVersionCode() {
        return sp.getInt(KEY_LAST_RUN_VERSION, 0);
    }

    public void setLastRunVersionCode(int versionCode) {
        putInt(KEY_LAST_RUN_VERSION, versionCode);
    }

    public int newMessageCount() {
        return sp.getInt(KEY_NEW_MESSAGES, 0);
    }

    public void addNewHighlightsCount() {
        putInt(KEY_NEW_MESSAGES, newMessageCount() + 1);
    }

    public void clearNewHighlightsCount() {
        putInt(KEY_NEW_MESSAGES, 0);
    }

    public boolean hasUpgrade() {
        return sp.getBoolean(KEY_HAS_UPGRADE, false);
    }

    public void setHasUpgrade(boolean hasUpgrade) {
        putBoolean(KEY_HAS_UPGRADE, hasUpgrade);
    }

    /** The days of the chosen entry of R.array.oldstories_days, each of which starts with them. */
    public int delStoriesOlderThanDays() {
        String days = context.getResources().getStringArray(R.array.oldstories_days)[listIndex(R.string.pref_oldstories_key)];
        return Integer.parseInt(days.split(" ")[0]);
    }

    public int storyViewTextZoom() {
        return sp.getInt(KEY_TEXT_ZOOM, 100);
    }

    public void setStoryViewTextZoom(int zoom) {
        putInt(KEY_TEXT_ZOOM, zoom);
    }

    public String getLastSecCatsFile() {
        return sp.getString(KEY_LAST_SECCATS_FILE, "");
    }

    public void setLastSecCatsFile(String url) {
        putString(KEY_LAST_SECCATS_FILE, url);
    }

    public boolean playCustomNotificationSound() {
        return sp.getBoolean(context.getString(R.string.pref_notification_sound_key), true);
    }

    /** 1: no notifications of Malaysian news. */
    public int selectedNotificationRegion() {
        return listIndex(R.string.pref_notification_region_key);
    }

    /** 0: any time; 1: only from 8:00 to 20:00; 2: never. */
    public int selectedNotificationTime() {
        return listIndex(R.string.pref_notification_time_key);
    }
}
