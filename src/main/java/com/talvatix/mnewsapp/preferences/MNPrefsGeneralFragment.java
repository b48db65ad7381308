/*
 * Settings screen for the general preferences that keeps the summary of the old-stories option in
 * step with its stored value. onCreate loads the XML, registers this fragment as a
 * shared-preferences listener, reads the key and the label array, and fills the summary once.
 * Later changes to that key arrive in onSharedPreferenceChanged and refresh it. onDestroy removes
 * the listener registered in onCreate.
 */
package com.talvatix.mnewsapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatix.mnewsapp.R;

public class MNPrefsGeneralFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    //-------------------------------------------
    // Logger tag
    private static final String TAG = MNPrefsGeneralFragment.class
            .getSimpleName();

    //--------------------------------------------
    // Shared Preferences
    private SharedPreferences sp;
    /**
     * Labels from the oldstories_days array; the stored preference value is a string index into
     * it.
     */
    private String[] mOldDays;

    /**
     * Set from a string resource in onCreate, before the first summary update reads it.
     */
    private String KEY_DELOLD_DAYS = "";

    //---------------------------------------
    // Override methods


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_mn_general);

        final Context context = getActivity();

        // Load preferences
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);

        // Must be set before setOldStoriesSummary runs, since that method reads and looks up the
        // preference by this key.
        KEY_DELOLD_DAYS = context.getString(R.string.pref_oldstories_key);

        Resources res = context.getResources();
        mOldDays = res.getStringArray(R.array.oldstories_days);

        setOldStoriesSummary();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the preferences object stops calling this
        // fragment once it is destroyed.
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Log.i(TAG, "Preference has changed for key: " + key);

        // What to do when certain key changes
        if (key.equals(KEY_DELOLD_DAYS)) {

            // Set old stories' summary
            setOldStoriesSummary();
        }

    }

    //--------------------------------------------
    // Setup methods

    // Show the selected old stories' days as summary
    private int setOldStoriesSummary() {
        // The value is stored as a string index with default "0". For example, a stored "2" shows
        // mOldDays[2] as the summary and returns 2, while a negative index leaves the summary as
        // it was and returns -1.
        String idxStr = sp.getString(KEY_DELOLD_DAYS, "0");
        int idx = Integer.parseInt(idxStr);
        if(idx >= 0) {
            Preference category = findPreference(KEY_DELOLD_DAYS);
            category.setSummary(mOldDays[idx]);
            return idx;
        }
        else {
            return -1;
        }
    }


}
