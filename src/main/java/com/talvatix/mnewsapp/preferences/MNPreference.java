/*
 * Preference that keeps the last view it was bound to in a public field, so other code can reach
 * the row's widgets after the list binds it.
 */
package com.talvatix.mnewsapp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class MNPreference extends Preference {

    /**
     * Null until onBindView first runs; after a rebind it holds only the latest view.
     */
    public View pView;

    public MNPreference(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    public MNPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MNPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Keep a reference to the bound view
        pView = view;
        super.onBindView(view);
    }


}
