package com.talvatix.mnewsapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvatix.mnewsapp.utils.MNSettings;

/**
 * Base of the about screen: version label, sharing the app and the hidden admin switch.
 */
public class MNAboutFragment extends Fragment {

    protected MNSettings mSettings;

    // Tap counts of the title and of the version label
    protected int titleTapCount = 0;
    protected int versionTapCount = 0;

    /**
     * Shows the app's version, e.g. "Version 1.0", with " (admin)" when admin mode is on.
     */
    protected void setVersion(TextView version) {
        String versionName = "";
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String text = "Version " + versionName;
        if (mSettings.isAdminUser()) {
            text += " (admin)";
        }
        version.setText(text);
    }

    /**
     * Shares the app's store link through the system chooser.
     */
    protected void tellFriends() {
        String packageName = getActivity().getPackageName();
        CharSequence appName = getActivity().getApplicationInfo()
                .loadLabel(getActivity().getPackageManager());
        String link = "https://play.google.com/store/apps/details?id=" + packageName;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName.toString());
        intent.putExtra(Intent.EXTRA_TEXT, "Try " + appName + " on your phone: " + link);

        startActivity(Intent.createChooser(intent, "Tell friends"));
    }

    /**
     * Once both labels have been tapped three times, admin mode is toggled and the counts start
     * again from zero.
     */
    protected void checkAdmin(TextView version) {
        if (titleTapCount >= 3 && versionTapCount >= 3) {
            mSettings.setAdminUser(!mSettings.isAdminUser());
            titleTapCount = 0;
            versionTapCount = 0;
            setVersion(version);
        }
    }

    protected Typeface getCustomTypeface() {
        String customFont = getResources().getString(R.string.custom_font_path);
        return Typeface.createFromAsset(getActivity().getAssets(), customFont);
    }

    protected Typeface getCustomBoldTypeface() {
        String customFont = getResources().getString(R.string.custom_bold_font_path);
        return Typeface.createFromAsset(getActivity().getAssets(), customFont);
    }
}
