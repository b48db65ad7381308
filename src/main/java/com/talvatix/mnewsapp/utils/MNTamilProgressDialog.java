package com.talvatix.mnewsapp.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog used when the app shows glyph-encoded Tamil text.
 */
public class MNTamilProgressDialog extends ProgressDialog {

    public MNTamilProgressDialog(Context context) {
        super(context);
    }
}
