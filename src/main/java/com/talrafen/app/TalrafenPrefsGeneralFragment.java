/*
 * Shows the general preference screen and keeps the summaries of the locale and old-stories
 * settings matched to their stored values. onCreate loads the screen from XML, reads the keys and
 * label arrays from resources and sets both summaries. It also registers the fragment as a change
 * listener, which onDestroy removes again. A change to the locale key also shows a dialog with a
 * message about the change. The locale setting is removed when the device language starts with
 * "ta" or the platform is API 17 or older.
 */
package com.talrafen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.talvatix.mnewsapp.preferences.PreferenceFragment;

public class TalrafenPrefsGeneralFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = TalrafenPrefsGeneralFragment.class.getSimpleName();
    private SharedPreferences sp;

    /**
     * Filled from string resources in onCreate; until then they are empty and match no changed
     * key.
     */
    private String KEY_PREFERRED_LOCALE = "";
    private String KEY_PREFERRED_REGION = "";
    private String KEY_DELETE_OLDSTORIES = "";

    private String[] mLocales;
    private String[] mRegions;
    private String[] mOldDays;

    private Typeface customTypeface;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The screen must be loaded before the summary setters call findPreference.
        this.addPreferencesFromResource(R.xml.prefs_talrafen_general);

        Context activity = this.getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.registerOnSharedPreferenceChangeListener(this);

        KEY_PREFERRED_LOCALE = activity.getString(R.string.pref_locale_key);
        mLocales = activity.getResources().getStringArray(R.array.pref_locales);
        KEY_DELETE_OLDSTORIES = activity.getString(R.string.pref_oldstories_key);
        mOldDays = activity.getResources().getStringArray(R.array.oldstories_days);

        customTypeface = getCustomTypeface();

        setPreferredLocaleSummary();
        setOldStoriesSummary();

        // remove the locale setting if Android version is 4.2 or lower or if locale is Tamil
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (deviceLanguage.startsWith("ta") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Preference localePref = findPreference(KEY_PREFERRED_LOCALE);
            // The summaries were set before this removal, so findPreference could still find the
            // locale preference.
            getPreferenceScreen().removePreference(localePref);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i(TAG, "Preference has changed for key: " + key);

        if (key.equals(KEY_DELETE_OLDSTORIES)) {
            setOldStoriesSummary();
        } else if (key.equals(KEY_PREFERRED_LOCALE)) {

            setPreferredLocaleSummary();
            // Any exception while building or showing the dialog is caught and ignored, so the
            // summary update above still stands.
            try {

                String message = getActivity().getString(R.string.ui_pref_local_change);
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.pref_locale_title)
                        .setPositiveButton(R.string.ui_region_ok, null)
                        .setMessage(message)
                        .show();
            } catch (Exception e) {
                // the dialog could not be shown; ignore
            }
        }
    }


    private int setRegionSummary() {
        int value = Integer.parseInt(sp.getString(KEY_PREFERRED_REGION, "-1"));
        if (value >= 0) {
            Preference pref = findPreference(KEY_PREFERRED_REGION);
            CharSequence prefSummary = getAttributedStringWithCustomFont(mRegions[value], customTypeface);
            pref.setSummary(prefSummary);
        } else {
            return -1;
        }
        return value;
    }

    private int setPreferredLocaleSummary() {
        // The stored value is a string index into the locale labels; a missing key gives "0", the
        // first label. The value must parse as a decimal integer below the array's length.
        int value = Integer.parseInt(sp.getString(KEY_PREFERRED_LOCALE, "0"));
        if (value >= 0) {
            Preference pref = findPreference(KEY_PREFERRED_LOCALE);
            CharSequence prefSummary = mLocales[value];
            pref.setSummary(prefSummary);
        } else {
            return -1;
        }
        return value;
    }


    private int setOldStoriesSummary() {
        // Same scheme for the old-stories days: a stored "2" shows the third entry of the days
        // array.
        int value = Integer.parseInt(sp.getString(KEY_DELETE_OLDSTORIES, "0"));
        if (value >= 0) {
            Preference pref = findPreference(KEY_DELETE_OLDSTORIES);
            CharSequence prefSummary = mOldDays[value];
            pref.setSummary(prefSummary);
        } else {
            return -1;
        }
        return value;
    }

    protected Typeface getCustomTypeface() {
        String customFont = getResources().getString(R.string.custom_font_path);

        // This needs the fragment attached to its activity, which is the case while onCreate runs.
        AssetManager am = this.getActivity().getAssets();
        return Typeface.createFromAsset(am, customFont);
    }

}
