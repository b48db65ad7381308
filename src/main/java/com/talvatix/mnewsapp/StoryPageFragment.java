/*
 * Displays one post in a WebView inside a fragment whose post arrives as a Parcelable argument
 * from create. onCreate unpacks the post and reads the user's settings, and onCreateView builds
 * the WebView, restores text zoom and night background, and wires the toolbar menu. Each menu
 * action changes settings or the post, then setVisibleMenus re-syncs which items are shown.
 * Sharing builds a chooser limited to a fixed set of packages and adds extras that depend on the
 * picked app's label. Rendering the story itself is left to setCurrentStory, which is empty here
 * and is called again after a day/night switch.
 */
package com.talvatix.mnewsapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNShareListAdapter;
import com.talrafen.app.data.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class StoryPageFragment extends Fragment {
	private static final String TAG = StoryPageFragment.class.getSimpleName();
	
    public static final String STORY_URL = "Story-URL";
    
    protected static final String ARG_POSTDATA = "arg_post";
    protected static final String ARG_SID = "arg_sid";
    protected static final String ARG_TITLE = "arg_title";
    protected static final String PREV_STORY_LINK = "prevlink";
    protected static final String NEXT_STORY_LINK = "nextlink";
    /**
     * Direction codes for sizeText. Any other value leaves the scale at 1.
     */
    protected static final int NEXT_SIZE_UP = 1;
    protected static final int NEXT_SIZE_DOWN = 2;


	/**
	 * Requested modes for setViewMode. Only the night value enables night mode; anything else
	 * enables day mode.
	 */
	private static final int VIEW_MODE_NIGHT = 0;
	private static final int VIEW_MODE_DAY = 1;

    protected Timer mRefreshTimer;
    protected Context appContext;
    protected MNSettings mSettings;

    protected Post mPost;

    protected ImageView backdrop;

	protected String htmlTemplate;
		
	protected boolean loadedInNightMode;
    protected Toolbar toolbar;

    /**
     * Neighbouring story ids, written only through setPrevSid and setNextSid.
     */
    private String mPrevSid = "";
	private String mNextSid = "";
	protected String pageTitle = "";
    protected String mSid;
    protected boolean mShowAds;
    protected boolean mIsAdmin;

    protected String videoId;

	protected WebView webView;


    protected Uri mUri;
    protected FirebaseAnalytics mFirebaseAnalytics;



    /**
     * The returned fragment carries only ARG_POSTDATA, so onCreate finds no ARG_TITLE and the
     * title falls back to an empty string.
     */
    public static StoryPageFragment create(Post post) {
        StoryPageFragment spf = new StoryPageFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_POSTDATA, post);
        spf.setArguments(args);

        return spf;
    }

	public void setPrevSid(String sid) {
		mPrevSid = sid;
	}

	public void setNextSid(String sid) {
		mNextSid = sid;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an argument bundle holding ARG_POSTDATA. Without it mPost is null and getSid
        // throws.
        mPost = getArguments().getParcelable(ARG_POSTDATA);
        mSid = mPost.getSid();

		mSettings = new MNSettings(getActivity());
        appContext = getActivity().getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        pageTitle = getArguments().getString(ARG_TITLE);

        if (pageTitle == null)  pageTitle = "";

        // Ads are on only when the user is neither an admin nor subscribed.
        mShowAds = (!mSettings.isAdminUser() && !mSettings.isSubscribed());
        mIsAdmin = mSettings.isAdminUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView  = (ViewGroup) inflater.inflate(
                R.layout.activity_detail_test, container, false);

        webView = rootView.findViewById(R.id.story);

		// Only the night setting is applied here. In day mode the WebView keeps its layout
		// background.
		if (mSettings.inNightMode()) {
        	webView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black));
		}
		
        webView.getSettings().setBuiltInZoomControls(false);
		
		// Restores the zoom saved by earlier sizeText calls, so every page opens at the user's
		// last size.
		webView.getSettings().setTextZoom(mSettings.storyViewTextZoom());

        // Runs before the toolbar is looked up, so an override must not depend on the toolbar or
        // its menu.
        setCurrentStory();

        toolbar = rootView.findViewById(R.id.toolbar);
        TextView toolbarTitle = rootView.findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(pageTitle);
        }

        setupToolbarMenu();

        setVisibleMenus();

        // Handles every toolbar action and returns true only for share and the two favourite
        // items. Text size, mode and delete clicks report false.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
				Bundle params;
                boolean isFinished = false;

                switch (item.getItemId()) {
                    case R.id.action_text_size_up:
                        sizeText(NEXT_SIZE_UP);
                        break;
                    case R.id.action_text_size_down:
                        sizeText(NEXT_SIZE_DOWN);
                        break;
                    case R.id.action_share:
                        shareStory();
                        isFinished = true;
                        break;
                    case R.id.action_story_mark_favorite:
                        if (markPostAsFavourite(true) > 0) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.toast_marked_as_favourite),
                                    Toast.LENGTH_SHORT).show();
                        }
                        isFinished = true;
                        break;
                    case R.id.action_story_remove_favorite:
                        if (markPostAsFavourite(false) > 0) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.toast_removed_as_favourite),
                                    Toast.LENGTH_SHORT).show();
                        }
                        isFinished = true;
                        break;
                    case R.id.action_story_night_mode:
						params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(R.id.action_story_night_mode));
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Set Night Mode");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params);

						// The story is re-rendered only when the mode really changed. Tapping
						// night while already in night mode still logs the event but does nothing
						// else.
						if (setViewMode(VIEW_MODE_NIGHT)) {
							setCurrentStory();
						}
                    	break;
					case R.id.action_story_day_mode:
						params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(R.id.action_story_day_mode));
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Set Day Mode");
						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params);

						if (setViewMode(VIEW_MODE_DAY)) {
							setCurrentStory();
						}
						break;
                    case R.id.action_story_post_delete:
                        postDeleteStory(mSid);
                        break;
                    default:
                        break;
                }

                // Runs after every click, so the favourite and day/night pairs always mirror the
                // state the action just wrote.
                setVisibleMenus();

                return isFinished;
            }
        });

        // The share button is optional in the layout. It is wired only when the view exists.
        if (rootView.findViewById(R.id.fab_share) != null) {
            FloatingActionButton fab_share = rootView.findViewById(R.id.fab_share);
            fab_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareStory();
                }
            });
        }


        return rootView;
    }

    protected void setupToolbarMenu() {
        toolbar.inflateMenu(R.menu.toolbar_menu);
    }

    /**
     * Shows exactly one of each toggle pair: favourite is chosen from the post's flag, and
     * day/night from the settings (both hidden when night mode is unavailable). The delete item is
     * hidden for non-admins but never made visible here, so admins see whatever the menu resource
     * sets.
     */
    protected void setVisibleMenus() {
            if (getPost(mSid).isStoryFavorite()) {
                toolbar.getMenu().findItem(R.id.action_story_mark_favorite).setVisible(false);
                toolbar.getMenu().findItem(R.id.action_story_remove_favorite).setVisible(true);
            } else {
                toolbar.getMenu().findItem(R.id.action_story_mark_favorite).setVisible(true);
                toolbar.getMenu().findItem(R.id.action_story_remove_favorite).setVisible(false);
            }

		if (mSettings.hasNightMode()) {
			if (mSettings.inNightMode()) {
				toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(false);
				toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(true);
			} else {
				toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(true);
				toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(false);
			}
		} else {
			toolbar.getMenu().findItem(R.id.action_story_night_mode).setVisible(false);
			toolbar.getMenu().findItem(R.id.action_story_day_mode).setVisible(false);
		}


        if (!mSettings.isAdminUser()) {
            toolbar.getMenu().findItem(R.id.action_story_post_delete).setVisible(false);
        }
    }

    /**
     * Ignores its argument and always returns the fragment's own post. Subclasses can override it
     * to look the post up by id.
     */
    protected Post getPost(String mSid) {
        return mPost;
    }

    /**
     * Needs the host activity to be an MNStoryDetailActivity, since the cast throws for any other
     * host. It records the change through the activity and updates mPost, which setVisibleMenus
     * reads.
     */
    private int markPostAsFavourite(boolean addFavorite) {

        ((MNStoryDetailActivity) getActivity())
                .markPostAsFavourite(addFavorite, mSid);
        // the page's post too, which setVisibleMenus reads for the favourite items
        mPost.setStoryFavorite(addFavorite);

        return 0;
    }


    /**
     * Scales the stored zoom by 10% and truncates to int, so steps do not undo each other. For
     * example, 95 up gives 104.5, stored as 104, and 100 up then down gives 110 and then 99. The
     * new value is applied to the WebView and saved only if setTextZoom does not throw.
     */
    private void sizeText(int direction) {
        float scale = 1;

        switch(direction) {
            case NEXT_SIZE_DOWN:
                scale = 0.9f;
                break;
            case NEXT_SIZE_UP:
                scale = 1.1f;
                break;
        }

        float newSize = scale * mSettings.storyViewTextZoom();
        try {
            int iNewSize = (int)newSize;
            webView.getSettings().setTextZoom(iNewSize);
            mSettings.setStoryViewTextZoom(iNewSize);
        }
        catch ( Exception e )
        {
            Log.e(TAG, "setTextZoom not supported");
        }
    }

	/**
	 * Reapplies the saved zoom without changing it, and logs instead of failing if the WebView
	 * rejects it.
	 */
	protected void setLastTextZoom() {
		try{
			webView.getSettings().setTextZoom(mSettings.storyViewTextZoom());
		}
		catch ( Exception e )
		{
			Log.e(TAG, "setTextZoom not supported");
		}
	}    

	/**
	 * Always stores the requested mode, but returns true only on a real switch. For example, in
	 * night mode a day request returns true, while a night request returns false.
	 */
	private boolean setViewMode(int mode) {
		boolean isNightMode = mSettings.inNightMode();

		if (mode == VIEW_MODE_NIGHT) {
			mSettings.setNightMode(true);
		} else {
			mSettings.setNightMode(false);
		}

        return (isNightMode && mode == VIEW_MODE_DAY) || (! isNightMode && mode == VIEW_MODE_NIGHT);
	}    
    
	/**
	 * Empty in this class. It is called once when the view is created and again after each
	 * day/night switch.
	 */
	protected void setCurrentStory() {

	}

    /**
     * Lists the apps that accept plain-text ACTION_SEND and keeps only those whose package is in
     * the fixed list. For each kept app it stores the label, icon, package and activity class at
     * the same index in four parallel lists. A tapped row's position selects the matching entries
     * to build an explicit intent.
     */
    public void shareStory() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle("Share This Story via");
        dialog.setIcon(R.drawable.ic_launcher);

        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType("text/plain");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

        String packageName = "";
        ArrayList<String> packageNames = new ArrayList<>();
        ArrayList<String> classNames = new ArrayList<>();
        ArrayList<String> apps = new ArrayList<>();
        ArrayList<Drawable> icons = new ArrayList<>();


        for (ResolveInfo info : activityList) {
            packageName = info.activityInfo.packageName;
            // Apps whose package is not in this set are left out of the dialog, even if they can
            // receive text.
            if (packageName.equals("com.htc.friendstream")
                    || packageName.equals("com.twitter.android")
                     || packageName.equals("com.google.android.apps.plus")
                    || packageName.equals("com.htc.android.mail")
                    || packageName.equals("com.google.android.gm")
                    || packageName.equals("com.facebook.orca")
                    || packageName.equals("com.whatsapp")
                    || packageName.equals("com.facebook.katana")
                    || packageName.equals("com.android.mms")
                    || packageName.equals("com.yahoo.mobile.client.android.mail")
                    || packageName.equals("org.telegram.messenger"))
            {
                // If a lookup fails, the exception is printed and the loop moves on to the next
                // app.
                try {
                    apps.add((String) getActivity().getPackageManager().getApplicationLabel(info.activityInfo.applicationInfo));
                    icons.add(getActivity().getPackageManager().getApplicationIcon(packageName));
                    packageNames.add(packageName);
                    classNames.add(info.activityInfo.name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // The label and icon arrays share the list order, so row positions line up with
        // packageNames and classNames.
        MNShareListAdapter sla = new MNShareListAdapter(getActivity().getApplicationContext(),
                apps.toArray(new String[apps.size()]),
                icons.toArray(new Drawable[icons.size()]));

        dialog.setAdapter(sla, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
                shareIntent.setType("text/plain");
                // Sets the exact activity that was shown, so no system chooser appears.
                shareIntent.setClassName(packageNames.get(item), classNames.get(item));

                String subject = mPost.getTitle();
                // Default payload is the title, a blank line, then the post's web URL.
                String content = mPost.getTitle() + "\n\n" + mPost.getWebUrl();

                // The extras depend on the app's display label. Listed mail labels get a fixed
                // subject and the content wrapped in promotional text. One specific label gets the
                // title, sid and thumbnail URL instead of text. Every other app gets just the
                // content.
                if (apps.get(item).equals("Mail") || apps.get(item).equals("Gmail") || apps.get(item).equals("Y! Mail")) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_story_from));
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.read_this_story_in) + content
                                    + getString(R.string.get_app_on_your_phone));
                }
                else if (apps.get(item).equals("TalrafenStoryPusher")) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, mPost.getSid());
                    shareIntent.putExtra("stories_tnurl", mPost.getTnailUrl());
                }
                else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                }

                // Logged before the share activity starts, so a cancelled share is still counted.
                trackStoryShare(apps.get(item));

                startActivity(shareIntent);
            }
        });

        // The empty listener just dismisses the dialog.
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dia = dialog.create();

        dia.show();
    }

    /**
     * Sends an analytics SHARE event, with the post title as item id and the chosen app's label as
     * item name.
     */
    protected void trackStoryShare(String shareInto) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mPost.getTitle());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, shareInto);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "story");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

    }

    /**
     * Does nothing in this class. The admin delete menu action calls it with the current sid.
     */
    protected void postDeleteStory(String mSid) {
    }

}
