/*
 * Builds the About screen on top of MNAboutFragment. It inflates its own layout, then, once the
 * activity exists, shows the version, wires the tell-friends button and applies the custom fonts
 * when the device language is Tamil. Taps on the title and on the version text each increase their
 * own inherited counter and then call checkAdmin with the version view.
 */
package com.talrafen.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvatix.mnewsapp.MNAboutFragment;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.util.Locale;

public class TalrafenAboutFragment extends MNAboutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.talrafen_fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSettings = new MNSettings(getActivity());
        getActivity().setTitle("About Newsdesk");

        Typeface inaiMathi = getCustomTypeface();
        Typeface inaiMathiBold = getCustomBoldTypeface();

        // These views are looked up through the activity rather than through the fragment's own
        // view.
        final TextView textViewAboutMN = getActivity().findViewById(R.id.about_title);
        final TextView version = getActivity().findViewById(R.id.about_version);
        setVersion(version);

        final Button button = getActivity().findViewById(R.id.about_button_tell_friends);
        button.setEnabled(true);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tellFriends();
            }
        }); 
        // Language codes starting with "ta" get the bundled Tamil fonts; other locales keep the
        // layout's fonts.
        if (Locale.getDefault().getLanguage().startsWith("ta")) {
            textViewAboutMN.setTypeface(inaiMathiBold);
            button.setTypeface(inaiMathi);
        }
        textViewAboutMN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap counter is increased before checkAdmin runs, so checkAdmin sees the
                // count that includes this tap.
                titleTapCount++;
                checkAdmin(version);
            }
        });

        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionTapCount++;
                checkAdmin(version);
            }
        });
    }


}
