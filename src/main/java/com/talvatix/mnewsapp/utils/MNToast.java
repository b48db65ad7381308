/*
 * Shows a toast built from a custom layout, with a message and a footer line. Duration and whether
 * to force a Tamil font are set at construction or by the setter, then applied on each show call.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatix.mnewsapp.R;

public class MNToast {

	private Context mContext;
	private int duration;
	private Typeface inaiMathi;
	private boolean forceGlyphEncoding;

	/**
	 * Uses Toast.LENGTH_SHORT as the duration.
	 */
	public MNToast(Context context) {
		this(context, Toast.LENGTH_SHORT);
	}

	public MNToast(Context context, int duration) {
		mContext = context;
		this.duration = duration;
        forceGlyphEncoding = false;
    }

    public void setForceGlyphEncoding(boolean forceGlyphEncoding) {
        this.forceGlyphEncoding = forceGlyphEncoding;
    }

    public void show(String message) {
		show(message, "");
	}
	
	/**
	 * Inflates a fresh view on every call. The font asset is loaded when forceGlyphEncoding is set
	 * or when the message contains a char in the range hasTamil checks; otherwise the layout's
	 * default typeface stays.
	 */
	public void show(String message, String footer) {
		
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.mn_toast_layout, null);

        TextView mText = layout.findViewById(R.id.mn_toast_text);
        if (forceGlyphEncoding || MNTamilUtils.hasTamil(message)) {
            mText.setTypeface(inaiMathi = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/TamilSangamMN-Regular.otf"));
        }

        mText.setText(message);

		TextView footerText = layout.findViewById(R.id.mn_toast_footer);
		footerText.setText(footer);
		
		Toast toast = new Toast(mContext);
		toast.setDuration(duration);
		toast.setView(layout);

		toast.show();

	}

}
