/*
 * Builds each list row in code as one TextView showing the label, with that position's icon drawn
 * to its left. Padding and icon size are converted from dp to pixels using the screen density.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of app labels, each shown with the app's icon on its left.
 * The labels and icons arrays are parallel.
 */
public class MNShareListAdapter extends ArrayAdapter<String> {

    private static final int ICON_SIZE_DP = 32;
    private static final int PADDING_DP = 12;

    private final Drawable[] mIcons;

    public MNShareListAdapter(Context context, String[] labels, Drawable[] icons) {
        // Resource id 0 is never inflated, because getView creates its own rows.
        super(context, 0, labels);
        mIcons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        float density = getContext().getResources().getDisplayMetrics().density;

        TextView view = (TextView) convertView;
        // Styling is set only on new views; recycled rows keep it and get only new text and a new
        // icon.
        if (view == null) {
            int padding = (int) (PADDING_DP * density);
            view = new TextView(getContext());
            view.setPadding(padding, padding, padding, padding);
            view.setCompoundDrawablePadding(padding);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        }

        view.setText(getItem(position));

        // Example: at density 2.0 the icon is 64 px square and the padding is 24 px.
        int size = (int) (ICON_SIZE_DP * density);
        // icons needs an entry at each label position, or this throws
        // ArrayIndexOutOfBoundsException.
        Drawable icon = mIcons[position];
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawables(icon, null, null, null);

        return view;
    }
}
