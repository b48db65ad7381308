/*
 * Runs the main screen once in Robolectric, with native graphics at a fixed screen size. It waits
 * until the pager holds a list with rows, prints every tab title and each laid-out story title,
 * and writes the drawn window to a PNG. It asserts nothing: its output is the console lines and
 * the image.
 */
package com.talrafen.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does (README: the start command): launches TalrafenMainActivity,
 * runs it until the sections and the first tab's stories have arrived, prints the tabs and
 * stories, and saves a screenshot as target/talrafen-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TalrafenStart {

    @Test
    public void start() throws Exception {
        Host.boot();
        TalrafenMainActivity activity = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Needs more than one laid-out row, so an attached but still empty list does not end the
        // wait; the result of runUntil is not checked.
        Host.runUntil(() -> shownList(pager) != null && shownList(pager).getChildCount() > 1);
        for (int i = 0; i < 20; i++) Host.runOnce(); // the images

        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        RecyclerView list = shownList(pager);
        // The null guard lets printing go on if the wait ended without a list; rows with no
        // story_title view are skipped.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.story_title);
            if (title != null) System.out.println("Story: " + title.getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, two pixels per dp, so this bitmap is 720 by
        // 1280 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing; PNG ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/talrafen-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/talrafen-start.png");
    }

    private static RecyclerView shownList(ViewPager pager) {
        return pager.getChildCount() == 0 ? null : pager.findViewById(R.id.recyclerview);
    }
}
