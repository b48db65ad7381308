/*
 * Binds a list of posts to RecyclerView cards and can mix in banner ad cards, one at position 1
 * and then one every seventh place. Because of this, getItemCount, getItemViewType and
 * onBindViewHolder must all use the same interval arithmetic to map adapter positions back to post
 * indexes. Position 0 is a larger featured card unless equal thumbnails are requested. Whether ads
 * show is set at construction from the admin and subscription status, and choosing the favourites
 * section can switch them off later. Tapping a card opens the story detail screen with a window of
 * up to 50 neighbouring posts.
 */
package com.talrafen.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.data.Constants;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.TalrafenStory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder>
{
	private static final String TAG = PostsAdapter.class.getSimpleName();
	private static final int ITEM_VIEW_TYPE_DEFAULT = 0;
	private static final int ITEM_VIEW_TYPE_FEATURE = 1;
	private static final int ITEM_VIEW_TYPE_ADCARD = 2;
	/**
	 * Ads sit at positions where (position - 1) % 7 == 0, that is 1, 8, 15 and so on.
	 */
	private static final int AD_POSITION_INTERVAL = 7;
	/**
	 * The glyph strings for the icon row render with the custom typeface set on that view.
	 */
	private static final String cameraGlyph = "\uEF61";
	private static final String starGlyph = "\uF0AB";
	private static final String videoGlyph = "\uEF60";

	private LayoutInflater layoutInflater;
	private boolean mShowAds;
	private boolean mIsAdmin;
	private boolean mShowCatEmoji = false;
	private List<Post> data = new ArrayList<>();
	private int mSectionId;
	private boolean useBoldTitle = false;
	/**
	 * When true, position 0 uses the ordinary layout instead of the featured one.
	 */
	private boolean mEqualThumbnails = false;

	MNSettings mSettings;
	private String mCategoryTitle = "";
	private Typeface inaiMathi;
	private Typeface inaiMathiBold;
	private int accentColor;
	private int primaryColor;

	public PostsAdapter(Context context)
	{
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inaiMathi = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.custom_font_path));
		inaiMathiBold = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.custom_bold_font_path));

		mSettings = new MNSettings(context);
		// Ads are off for admins and subscribers; setSectionId can turn them off later, but
		// nothing here turns them back on.
		mShowAds = !mSettings.isAdminUser() && !mSettings.isSubscribed();
		mIsAdmin = mSettings.isAdminUser();
		primaryColor = ContextCompat.getColor(context, R.color.color_primary);
		accentColor = ContextCompat.getColor(context, R.color.color_accent);

		useBoldTitle = context.getResources().getBoolean(R.bool.use_bold_title);
	}

	public void setSectionId(int sectionId)
	{
		this.mSectionId = sectionId;
		// no ads in the favourites section
		if (mSectionId == Constants.SECTION_ID_FAVORITES)
			mShowAds = false;
	}

	public void showCatEmoji(boolean showCatEmoji) {
		this.mShowCatEmoji = showCatEmoji;
	}

	/**
	 * Replaces the whole list by reference and redraws every row; the same list is later handed to
	 * the detail screen on tap.
	 */
	public void setData(List<Post> posts) {
		this.data = posts;
		notifyDataSetChanged();
	}

	@Override
	public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if (viewType == ITEM_VIEW_TYPE_DEFAULT)
			view = inflater.inflate(R.layout.talrafen_list_item, parent, false);
		else if (viewType == ITEM_VIEW_TYPE_FEATURE) {
			view = inflater.inflate(R.layout.talrafen_list_item_featured, parent, false);
		}
		else if (viewType == ITEM_VIEW_TYPE_ADCARD) {
			// Ad cards pick a day or night layout, and the ad request is made once per created
			// holder rather than on each bind.
			if (mSettings.inNightMode()) {
				view = inflater.inflate(R.layout.talrafen_list_item_adview_night, parent, false);
			} else {
				view = inflater .inflate(R.layout.talrafen_list_item_adview_day, parent, false);
			}
			((AdView) view.findViewById(R.id.nativeAdView)).loadAd(new AdRequest.Builder().build());
		}

		PostViewHolder postViewHolder = new PostViewHolder(view);
		// Both featured and ad holders get featured=true, but ad positions return before binding,
		// so the flag only affects the position-0 card.
		postViewHolder.setFeatured(viewType > 0);
		return postViewHolder;
	}

	@Override
	public void onBindViewHolder(PostViewHolder holder, int position) {

		final int thisPosition;

		// With ads on, ad slots return early because their view was set up in onCreateViewHolder,
		// and every other position is shifted down to a data index.
		if (mShowAds) {

			// skip if first ad position
			if (position > 0 && (position - 1) % AD_POSITION_INTERVAL == 0)
				return;

			// The shift removes the ads before the position: for position 9 the ads at 1 and 8
			// come first, giving 9 - 1 - (8 / 7) = 7. Position 0 needs no shift.
			if (position > 1) //0 , 1
				position = position - 1 - ((position -1) / AD_POSITION_INTERVAL);

		}
		// Holds the data index, not the adapter position, for use in the click handler.
		thisPosition = position;

		Post post = data.get(position);

		final String fullImageUrl = post.getFullImageUrl();
		final String tnailUrl = post.getTnailUrl();
		final String storyId = post.getSid();
		final String storyTitle = post.getTitle();
		final boolean favorite = post.isStoryFavorite();
		final boolean hasVideo = post.getHasVideo();
		final boolean photoNews = post.isPhotoNews();
		final boolean viewed = post.isStoryRead();
		final boolean featured = post.isStoryFeatured();
		final int catflags = post.getCatFlags();
		final String secCatEmoji = TalrafenStory.getEmojiForSecCat(post.getSectionId(), catflags);

		String pubDate = post.getPubDate();

		// Turns the stored timestamp into a relative phrase such as "5 minutes ago", at minute
		// resolution. If parsing fails, the raw string is kept and the error is logged.
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = dateFormat.parse(pubDate);
			Date now = new Date();
			CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0);
			pubDate = (String) relativeDate;

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		// The section/category emoji prefix is added only on API 23 and above.
		if (mShowCatEmoji && (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)) {
			pubDate = secCatEmoji + " | " + pubDate;
		}

		// story icons
		String iconText = "";
		// Each later flag is prepended, so when all three apply the row reads video, camera, star.
		if (favorite)
			iconText += starGlyph + "";
		if (photoNews)
			iconText = cameraGlyph + iconText;
		if (hasVideo)
			iconText = videoGlyph + iconText;

		holder.mTxtTitle.setText(storyTitle);
		holder.mTxtPubDate.setText(pubDate);
		holder.mTxtIcons.setText(iconText);

		holder.mTxtIcons.setTypeface(inaiMathi);

		// Titles containing Tamil use the bundled bold font; all others use the system bold face.
		if (MNTamilUtils.hasTamil(storyTitle))
			holder.mTxtTitle.setTypeface(inaiMathiBold);
		else
			holder.mTxtTitle.setTypeface(Typeface.DEFAULT_BOLD);

		if (mSettings.inNightMode()) {
			holder.mView.setCardBackgroundColor(Color.BLACK);

		}

		// Read and unread colouring applies only to non-featured cards, so the featured card keeps
		// its layout's colours.
		if (!holder.featured) {
			if (viewed) {
				holder.mTxtTitle.setTextColor(Color.GRAY);
				holder.mTxtPubDate.setTextColor(Color.GRAY);
				holder.mTxtIcons.setTextColor(Color.GRAY);
			} else {
				holder.mTxtTitle.setTextColor(accentColor);
				holder.mTxtPubDate.setTextColor(Color.GRAY);
				holder.mTxtIcons.setTextColor(primaryColor);

				// In night mode, unread cards are drawn partly transparent.
				if (mSettings.inNightMode()) {
					holder.mImageView.setAlpha(0.7f);
					holder.mTxtTitle.setAlpha(0.6f);
					holder.mTxtPubDate.setAlpha(0.7f);
				}
			}
		}

		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putString(MNStoryDetailActivity.ARG_CATEGORY_TITLE, mCategoryTitle);
				args.putString(MNStoryDetailActivity.ARG_STORY_ID, storyId);
				// put posts to display on page
				if (data.size() <= 50) {
					args.putParcelableArrayList("POSTS", (ArrayList<Post>) data);
					args.putInt(MNStoryDetailActivity.ARG_POSITION, thisPosition);
				} else {
					// At most 50 posts are passed on. When there are more, a tapped index of 25 or
					// less sends the first 50; otherwise it sends 25 on each side. For example,
					// with 100 posts and index 60 it sends 35..84 with position 25.
					if (thisPosition <= 25) {
						List<Post> list = data.subList(0, 50);
						// subList is a view of data, so it is copied into an ArrayList before it
						// goes into the Bundle.
						args.putParcelableArrayList("POSTS", new ArrayList<Post>(list));
						args.putInt(MNStoryDetailActivity.ARG_POSITION, thisPosition);
					} else {
						int startPosition = thisPosition - 25;
						int endPosition = Math.min(thisPosition + 25, data.size());
						List<Post> list = data.subList(startPosition, endPosition);
						args.putParcelableArrayList("POSTS", new ArrayList<Post>(list));
						args.putInt(MNStoryDetailActivity.ARG_POSITION, thisPosition - startPosition);
					}
				}
				Context context = view.getContext();
				Intent intent = new Intent(context, TalrafenStoryDetailActivity.class);
				intent.putExtras(args);
				context.startActivity(intent);
			}
		});

		String imageUrl;
		// Featured cards load the full-size image and the others load the thumbnail; Glide caches
		// both the source and the resized result on disk.
		if (holder.isFeatured()) {
			imageUrl = fullImageUrl;
		}
		else {
			imageUrl = tnailUrl;
		}

		Glide.with(holder.mImageView.getContext())
				.load(imageUrl)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.fitCenter()
				.crossFade()
				.into(holder.mImageView);
	}

	@Override
	public int getItemViewType(int position) {

		// Must agree with onBindViewHolder's skip test and with getItemCount; position 0 is never
		// an ad.
		if (position == 0 && !mEqualThumbnails) {
			return ITEM_VIEW_TYPE_FEATURE;
		}
		else if (position > 0 && (position - 1) % AD_POSITION_INTERVAL ==0 && mShowAds) {
			return ITEM_VIEW_TYPE_ADCARD;
		}
		else
			return ITEM_VIEW_TYPE_DEFAULT;
	}

	@Override
	public int getItemCount() {
		// The ad cards at position 1 and every 7th place after it come on top of the posts
		int posts = data.size();
		// After the first two posts, each further six posts add one ad. For example, 8 posts give
		// 8 + 1 + 6/6 = 10 rows, with ads at 1 and 8. A single post gets no ad.
		return (mShowAds && posts > 1) ? posts + 1 + (posts - 2) / (AD_POSITION_INTERVAL - 1) : posts;
	}

	/**
	 * Looks up the card's child views once per holder so binding avoids repeated findViewById
	 * calls.
	 */
	public static class PostViewHolder extends RecyclerView.ViewHolder
	{
		private boolean featured = false;
		final CardView mView;
		final ImageView mImageView;
		final TextView mTxtTitle;
		final TextView mTxtPubDate;
		final TextView mTxtIcons;

		PostViewHolder(View itemView)
		{
			super(itemView);

			mView = itemView.findViewById(R.id.cv);
			mImageView = itemView.findViewById(R.id.thumbnail);
			mTxtTitle = itemView.findViewById(R.id.story_title);
			mTxtPubDate = itemView.findViewById(R.id.story_date);
			mTxtIcons = itemView.findViewById(R.id.story_icons);
		}

		public void setFeatured(boolean featured) {
			this.featured = featured;
		}

		public boolean isFeatured() {
			return featured;
		}

		@Override
		public String toString()
		{
			return super.toString() + " '" + mTxtTitle.getText();
		}
	}

	void setEqualThumbnails(boolean equalThumbnails) {
		mEqualThumbnails = equalThumbnails;
	}

	public void setCategoryTitle(String categoryTitle) {
		mCategoryTitle = categoryTitle;
	}

	/**
	 * DiffUtil callback that treats posts with equal sid as the same item, and as unchanged when
	 * their modification dates are equal.
	 */
	static class PostDiffCallback extends DiffUtil.Callback {

		private final List<Post> oldPosts;
		private final List<Post> newPosts;

		PostDiffCallback(List<Post> oldPosts, List<Post> newPosts) {
			this.oldPosts = oldPosts;
			this.newPosts = newPosts;
		}

		@Override
		public int getOldListSize() {
			return oldPosts.size();
		}

		@Override
		public int getNewListSize() {
			return newPosts.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			// TextUtils.equals also treats two null ids as equal.
			return TextUtils.equals(oldPosts.get(oldItemPosition).getSid(), newPosts.get(newItemPosition).getSid());
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return oldPosts.get(oldItemPosition).getModDate().equals(newPosts.get(newItemPosition).getModDate());
		}
	}
}
