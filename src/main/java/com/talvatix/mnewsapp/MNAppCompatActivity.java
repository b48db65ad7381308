package com.talvatix.mnewsapp;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the library's AppCompat activities.
 */
public class MNAppCompatActivity extends AppCompatActivity {

    /**
     * Makes the app's resources, and this activity's, use the given locale.
     */
    protected void setAppLocale(Locale locale) {
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{getApplicationContext().getResources(), getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
