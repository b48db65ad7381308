/*
 * Drives the About screen and the feedback buttons through a started main activity, opened from
 * the navigation drawer after Host.boot resets the app's singletons. The about test checks the
 * version text, the share chooser and the tap sequence that turns admin mode on and off, reading
 * the flag back through MNSettings. The feedback test installs one mail app in the shadow package
 * manager, so the app's picker lists exactly one choice. It then checks the mail intent that each
 * button builds.
 */
package com.talrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** About and Feedback, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

    /** Starts the app and picks the drawer item. */
    static TalrafenMainActivity open(int item) throws Exception {
        // Boot first so that each test starts from fresh singletons, as a new process would.
        Host.boot();
        TalrafenMainActivity main = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Lets the main looper run the work the drawer action posts, so the picked screen's views
        // exist before the caller looks them up.
        Host.runOnce();
        return main;
    }

    static void tap(TalrafenMainActivity main, int id, int times) {
        for (int i = 0; i < times; i++) main.findViewById(id).performClick();
    }

    @Test
    public void aboutShowsTheVersionSharesTheAppAndTapsToggleAdminMode() throws Exception {
        TalrafenMainActivity main = open(R.id.nav_app_about);
        TextView version = main.findViewById(R.id.about_version);
        assertEquals("Version 1.0", version.getText().toString());

        tap(main, R.id.about_button_tell_friends, 1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.talrafen.app"));

        // Reads the same stored settings the activity writes, so isAdminUser reflects the taps
        // below.
        MNSettings settings = new MNSettings(main);
        // Three title taps and then two version taps leave admin mode off, and the third version
        // tap turns it on. Three version taps and then three title taps turn it off again and drop
        // the " (admin)" suffix.
        tap(main, R.id.about_title, 3);
        tap(main, R.id.about_version, 2);
        assertFalse(settings.isAdminUser());
        tap(main, R.id.about_version, 1);
        assertTrue(settings.isAdminUser());
        assertEquals("Version 1.0 (admin)", version.getText().toString());
        tap(main, R.id.about_version, 3);
        tap(main, R.id.about_title, 3);
        assertFalse(settings.isAdminUser());
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void feedbackGoesThroughThePickedMailAppToSupportOrTheEditors() throws Exception {
        TalrafenMainActivity main = open(R.id.nav_app_about);
        // a mail app installed with its label in the device's language, taking plain text
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        gmail.applicationInfo = new ApplicationInfo();
        gmail.applicationInfo.packageName = gmail.packageName;
        gmail.applicationInfo.nonLocalizedLabel = "Google Mail";
        // The package, its icon and a compose activity with an ACTION_SEND text/plain filter
        // together make this app a match for a plain-text send. It is the only match, which send
        // relies on when it expects exactly one entry.
        PackageManager pm = main.getPackageManager();
        shadowOf(pm).installPackage(gmail);
        shadowOf(pm).setApplicationIcon(gmail.packageName, new ColorDrawable(Color.RED));
        ComponentName compose = new ComponentName(gmail.packageName, "com.google.android.gm.ComposeActivityGmail");
        shadowOf(pm).addActivityIfNotPresent(compose);
        IntentFilter plainText = new IntentFilter(Intent.ACTION_SEND);
        plainText.addCategory(Intent.CATEGORY_DEFAULT);
        plainText.addDataType("text/plain");
        shadowOf(pm).addIntentFilterForActivity(compose, plainText);

        Intent mail = send(main, R.id.btn_app_feedback);
        // The picked entry becomes the intent's explicit component, so the mail goes straight to
        // that activity rather than through a chooser.
        assertEquals(compose.getClassName(), mail.getComponent().getClassName());
        assertEquals("Feedback from Newsdesk 1.0 - Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"support@newsdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ref: "));

        // The content button builds the same kind of intent but addresses the editors and
        // pre-fills a body prompt instead of the reference line.
        mail = send(main, R.id.btn_content_feedback);
        assertArrayEquals(new String[] {"editor@newsdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Your feedback:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps the feedback button and picks the first (only) mail app the dialog offers. */
    static Intent send(TalrafenMainActivity main, int button) {
        tap(main, button, 1);
        // The latest dialog shown is the app's mail picker, listing the apps that can send plain
        // text.
        AlertDialog apps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, apps.getListView().getCount());
        // Clicking position 0 stands for the user picking that app; the activity it starts is then
        // read back from the activity's shadow.
        apps.getListView().performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }
}
