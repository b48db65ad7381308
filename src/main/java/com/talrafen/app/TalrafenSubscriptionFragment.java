/*
 * Builds the subscription screen, choosing its text and button action from the subscribed and
 * auto-renewing flags kept in MNSettings. onActivityCreated creates a TalrafenSubscriptionManager
 * and calls setup() on it. A subscribed user's button opens the app's store page. Otherwise the
 * button starts a purchase through the same manager. onActivityResult passes results to that
 * manager first and only reaches super when the manager reports them unhandled. A Tamil default
 * locale switches the three views to fonts loaded from assets.
 */
package com.talrafen.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvatix.mnewsapp.utils.MNSettings;
import com.talrafen.app.inapp.TalrafenSubscriptionManager;

import java.util.Locale;

public class TalrafenSubscriptionFragment extends Fragment {

	private static final String TAG = TalrafenSubscriptionFragment.class.getSimpleName();
	private boolean isSubscribed;
	private TalrafenSubscriptionManager subscriptionManager;
	private MNSettings sp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.talrafen_fragment_subscription, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A new settings object is made on each activity creation; the branch below reads both
		// flags from it once, so a status change shows only after the fragment is rebuilt.
		sp = new MNSettings(getActivity());

		// The manager must exist and be set up here, before the subscribe listener can call
		// purchaseSubscription and before onActivityResult stops skipping results.
		subscriptionManager = new TalrafenSubscriptionManager(getActivity());
		subscriptionManager.setup();

		// find views
		TextView subsTitleTv = getActivity().findViewById(R.id.subs_title);
		// Views are looked up through the activity rather than the fragment's own view, so the
		// layout inflated in onCreateView must already be attached to the activity's hierarchy.
		TextView subsInfoTv = getActivity().findViewById(R.id.subs_info);
		Button subsButton = getActivity().findViewById(R.id.subscribe_button);
		if (sp.isSubscribed()) {
			String statusTitle = getResources().getString(R.string.subs_has_subscription);
			String autoRenewStatusMsg;
			if (sp.isAutorenewing()) {
				autoRenewStatusMsg = statusTitle + "\n\n" + getResources().getString(R.string.subs_with_autorenewal);
			} else {
				autoRenewStatusMsg = statusTitle + "\n\n" + getResources().getString(R.string.subs_no_autorenewal);
			}
			subsInfoTv.setText(autoRenewStatusMsg);
			subsButton.setText(getResources().getString(R.string.subs_check_status));
			subsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// To Navigate to this app on Play Store
					final String packName = getActivity().getPackageName();
					// The market: scheme is tried first; if no installed app handles it,
					// ActivityNotFoundException sends the same package id to the store's https
					// page instead.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
					}
				}
			});
		} else {
			subsInfoTv.setText(getResources().getString(R.string.subs_information));
			subsButton.setText(getResources().getString(R.string.subs_subscribe));
			subsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					subscriptionManager.purchaseSubscription();
				}
			});
		}

		// getLanguage() gives the ISO code, so a locale with language "ta" takes this branch
		// whatever its country; the title gets the bold face and the body and button get the
		// regular one.
		if (Locale.getDefault().getLanguage().startsWith("ta")) {
			final Typeface customfont = getCustomTypeface();
			final Typeface boldTypeFace = getCustomBoldTypeface();

			subsTitleTv.setTypeface(boldTypeFace);
			subsInfoTv.setTypeface(customfont);
			subsButton.setTypeface(customfont);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TalrafenSubscription", "On Activity result gets here");
		// A result that arrives before onActivityCreated has built the manager is dropped here,
		// without reaching super either.
		if (subscriptionManager == null) {
			return;
		}
		// The manager returns true when it consumed the result; only false falls through to the
		// Fragment default.
		boolean handledResultResponse = subscriptionManager.handleActivityResult(requestCode, resultCode, data);
		if (!handledResultResponse) {
			Log.i("TalrafenSubscription", "Calling super.onActivityResult()");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Each call reads the asset path from a string resource and builds a new Typeface from the
	 * assets, so nothing is cached between calls.
	 */
	protected Typeface getCustomTypeface() {
		final String FONT_PATH = getResources().getString(R.string.custom_font_path);
		return Typeface.createFromAsset(getActivity().getAssets(), FONT_PATH);
	}
	protected Typeface getCustomBoldTypeface() {
		final String FONT_PATH = getResources().getString(R.string.custom_bold_font_path);
		return Typeface.createFromAsset(getActivity().getAssets(), FONT_PATH);
	}
}
