/*
 * Shows two feedback buttons, one for the app and one for content. Each opens a chooser of
 * installed mail apps, and the chosen app receives a prefilled message. sendFeedback asks the
 * package manager for activities that accept plain-text ACTION_SEND and keeps only those from a
 * fixed list of mail packages. It stores their labels, icons, package names and class names in
 * four lists read by the same index. App feedback goes to the support address with device details;
 * content feedback goes to the editor address with just the prompt.
 */
package com.talrafen.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNShareListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TalrafenFeedbackFragment extends Fragment {
    private static final int FEEDBACK_APP = 1;
    private static final int FEEDBACK_CONTENT = 2;
    private static final String TAG = TalrafenFeedbackFragment.class.getSimpleName();
    /**
     * Only these packages are offered in the chooser and given subject, body and recipient extras.
     */
    private static final List<String> MAIL_PACKAGES = Arrays.asList("com.htc.android.mail",
            "com.android.email", "com.google.android.gm", "com.yahoo.mobile.client.android.mail");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.talrafen_fragment_feedback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Feedback");

        Typeface inaiMathi = getCustomTypeface();

        final TextView textViewAppFeedbackTitle = getActivity().findViewById(R.id.app_feedback_title);
        final TextView textViewAppFeedbackInfo = getActivity().findViewById(R.id.app_feedback_info);
        final TextView textViewContentFeedbackTitle = getActivity().findViewById(R.id.content_feedback_title);
        final TextView textViewContentFeedbackInfo = getActivity().findViewById(R.id.content_feedback_info);

        final Button buttonAppFeedback = getActivity().findViewById(R.id.btn_app_feedback);
        buttonAppFeedback.setEnabled(true);
        buttonAppFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFeedback(FEEDBACK_APP);
            }
        });

        final Button buttonContentFeedback = getActivity().findViewById(R.id.btn_content_feedback);
        buttonContentFeedback.setEnabled(true);

        buttonContentFeedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendFeedback(FEEDBACK_CONTENT);
            }
        });
        // Tamil locales get the bundled font on all six views.
        if (Locale.getDefault().getLanguage().startsWith("ta")) {
            textViewAppFeedbackTitle.setTypeface(inaiMathi);
            textViewAppFeedbackInfo.setTypeface(inaiMathi);
            textViewContentFeedbackTitle.setTypeface(inaiMathi);
            textViewContentFeedbackInfo.setTypeface(inaiMathi);
            buttonAppFeedback.setTypeface(inaiMathi);
            buttonContentFeedback.setTypeface(inaiMathi);
        }
    }

    private void sendFeedback(final int feedbackType) {
        // A fresh settings object supplies the user id now, and the admin flag and token later
        // when an app is picked.
        final MNSettings mSettings = new MNSettings(getActivity());
        final String user_id = mSettings.getUserId();

        String feedbackEmailTo = "support@newsdesk.example";

        // Content feedback switches the recipient; every other type uses the support address.
        if (feedbackType == FEEDBACK_CONTENT) {
            feedbackEmailTo = "editor@newsdesk.example";
        }
        final String sendEmailTo = feedbackEmailTo;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Send feedback via:");
        builder.setIcon(R.drawable.ic_launcher);

        Intent sendIntent = new Intent(Intent.ACTION_SEND, null);
        sendIntent.setType("text/plain");

        final PackageManager mPackageManager = getActivity().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps activities that accept the default category, as startActivity
        // requires; GET_RESOLVED_FILTER fills in each match's intent filter.
        final List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(sendIntent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

        Iterator<ResolveInfo> it = pkgAppsList.iterator();
        Log.i(TAG, "items in pkgAppsList = " + pkgAppsList.size());
        final ArrayList<String> apps = new ArrayList<String>();
        final ArrayList<Drawable> icons = new ArrayList<>();
        final ArrayList<String> packageNames = new ArrayList<>();
        final ArrayList<String> classNames = new ArrayList<>();
        String packageName, className;

        while (it.hasNext()) {
            ResolveInfo resolveInfo = it.next();
            packageName = resolveInfo.activityInfo.packageName;
            className = resolveInfo.activityInfo.name;
            Log.i(TAG, "     packageName:" + resolveInfo.activityInfo.packageName + ", className:" + resolveInfo.activityInfo.name);
            // The dialog reads all four lists with one position, so the label at index i must
            // belong to the package and class at index i.
            if (MAIL_PACKAGES.contains(packageName)) {
                try {
                    apps.add((String) getActivity().getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo));
                    icons.add(getActivity().getPackageManager().getApplicationIcon(packageName));
                    packageNames.add(packageName);
                    classNames.add(className);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // Only labels and icons reach the adapter; package and class names stay here for the click
        // handler.
        MNShareListAdapter adapter = new MNShareListAdapter(getActivity().getApplicationContext(), apps.toArray(new String[0]), icons.toArray(new Drawable[0]) );
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {

                Log.i(TAG, "Feedback via .." + "[" + position + "].." + apps.get(position));

                Intent sendIntent = new Intent(Intent.ACTION_SEND, null);
                sendIntent.setType("text/plain");

                String packageName = packageNames.get(position);
                String className = classNames.get(position);
                Log.i(TAG, "Package: " + packageName + ", Class: " + className);
                // Naming the class makes the intent explicit, so the chosen app opens directly
                // without a second chooser.
                sendIntent.setClassName(packageName, className);

                Context context = getActivity().getApplicationContext();
                // Stays empty if the package lookup fails, in which case the subject is sent
                // without a version.
                String versionName = "";
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
                    versionName = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String yourFeedback = getString(R.string.your_feedback);
                // The app feedback body begins "Ref: model / user id / OS release", followed by
                // the localized prompt and blank lines; content feedback gets only the prompt.
                String extraText = String.format("Ref: %s / %s / %s\n\n%s:\n\n", Build.MODEL, user_id, Build.VERSION.RELEASE, yourFeedback);

                if (feedbackType == FEEDBACK_CONTENT)
                    extraText = String.format("%s:\n\n", yourFeedback);

                // Admin users have the FCM token appended to the body.
                boolean targetDebug = mSettings.isAdminUser();

                if (targetDebug) {
                    extraText += "\nFCM:\n"
                            + mSettings.getFcmToken();
                }
                // EMAIL
                if (MAIL_PACKAGES.contains(packageName)) {
                    // Subject, body and recipient are attached only when the picked package is in
                    // the mail list.
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Feedback from Newsdesk %s - Android", versionName));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendEmailTo});

                }
                startActivity(sendIntent);
            }
        });

        // Cancel needs no action because the dialog closes itself on a button press.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // Just close the window.

            }
        });

        builder.create().show();

    }

    /**
     * Reads the font asset path from resources and creates a new Typeface on each call.
     */
    protected Typeface getCustomTypeface() {
        String fontFile = getResources().getString(R.string.custom_font_path);
        return Typeface.createFromAsset(getActivity().getAssets(), fontFile);
    }
}
