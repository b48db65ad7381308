/*
 * Portrait-only detail screen that puts a title from the launching intent into a collapsing
 * toolbar and fills its backdrop image with Glide.
 */
package com.talvatix.mnewsapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class StoryDetailActivity extends MNAppCompatActivity {
    /**
     * Intent extra keys: the first carries the toolbar title, the second is stored in imageUrl.
     */
    public static final String EXTRA_NAME = "cheese_name";
    public static final String BKDROP_URL = "image_url";
    protected String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        String cheeseName = intent.getStringExtra(EXTRA_NAME);
        imageUrl = intent.getStringExtra(BKDROP_URL);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(cheeseName);

        loadBackdrop();
    }

    /**
     * Loads the drawable returned by Cheeses.getRandomCheeseDrawable, center-cropped into the
     * backdrop view. It is protected, so a subclass can pick another source, such as imageUrl.
     */
    protected void loadBackdrop() {
        final ImageView imageView = findViewById(R.id.backdrop);
        Glide.with(this).load(Cheeses.getRandomCheeseDrawable()).centerCrop().into(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        // Returning true is what makes the inflated action menu appear.
        return true;
    }
}
