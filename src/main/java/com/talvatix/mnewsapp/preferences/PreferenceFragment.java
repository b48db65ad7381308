package com.talvatix.mnewsapp.preferences;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;

/**
 * Support-library fragment that shows android.preference preferences in a ListView, the way the
 * framework's own PreferenceFragment does. Subclasses call addPreferencesFromResource in onCreate;
 * the screen is bound to the list once the view is created. Values are kept in the default
 * SharedPreferences.
 */
public class PreferenceFragment extends Fragment {

    private static final String TAG = PreferenceFragment.class.getSimpleName();

    // Same first request code as the framework's PreferenceFragment
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        if (mPreferenceScreen != null) {
            // A tap on a row opens the preference, e.g. a list preference's choice dialog
            mPreferenceScreen.bind(list);
        }
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any preference dialog still showing
        invokeManager("dispatchActivityDestroy", new Class<?>[0], new Object[0]);
    }

    /**
     * Inflates the preferences of the xml resource and adds them to the screen.
     */
    public void addPreferencesFromResource(int xmlResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), xmlResId,
                mPreferenceScreen);
        invokeManager("setPreferences", new Class<?>[]{PreferenceScreen.class},
                new Object[]{mPreferenceScreen});
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /**
     * The text with the typeface applied to all of it, e.g. for a preference summary.
     */
    public CharSequence getAttributedStringWithCustomFont(String text, Typeface typeface) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new TypefaceSpan(typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    // setPreferences and dispatchActivityDestroy are package-private in PreferenceManager
    private void invokeManager(String name, Class<?>[] types, Object[] args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            Log.e(TAG, "PreferenceManager." + name + " failed", e);
        }
    }
}
