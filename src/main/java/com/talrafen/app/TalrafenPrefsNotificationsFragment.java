/*
 * Shows the notification preference screen and keeps the notification-time summary matched to its
 * stored value. onCreate loads the screen, reads the key and labels, sets the summary and
 * registers as a listener, which onDestroy removes.
 */
package com.talrafen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatix.mnewsapp.preferences.PreferenceFragment;

public class TalrafenPrefsNotificationsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = TalrafenPrefsNotificationsFragment.class.getSimpleName();
    private SharedPreferences sp;

    /**
     * Set from a string resource in onCreate; the listener ignores every other key.
     */
    private String KEY_PREF_NOTIFICATION_TIME = "";

    private String[] mRegions;
    private String[] mNotificationTimes;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.prefs_talrafen_notifications);

        Context activity = this.getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.registerOnSharedPreferenceChangeListener(this);

        KEY_PREF_NOTIFICATION_TIME = activity.getString(R.string.pref_notification_time_key);
        mNotificationTimes = activity.getResources().getStringArray(R.array.notification_times);

        setNotificationTimesSummary();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i(TAG, "Preference has changed for key: " + key);

        if (key.equals(KEY_PREF_NOTIFICATION_TIME)) {
            setNotificationTimesSummary();
        }
    }

    private void setNotificationTimesSummary() {
        // The stored string is an index into the times array; a missing key gives "0", the first
        // label, and a negative value leaves the summary unchanged.
        int value = Integer.parseInt(sp.getString(KEY_PREF_NOTIFICATION_TIME, "0"));
        if (value >= 0) {
            Preference pref = findPreference(KEY_PREF_NOTIFICATION_TIME);
            CharSequence prefSummary = mNotificationTimes[value];
            pref.setSummary(prefSummary);
        }
    }
}
