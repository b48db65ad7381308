/*
 * Drives the preference screens opened from the drawer through their list views and dialogs,
 * checking that each choice changes both the row's summary and the value MNSettings reads back.
 * The helpers chain: page takes a screen out of the main activity's view pager adapter, row finds
 * a preference's list position by its key string, summary reads the summary text of that row, and
 * choose clicks the row and then, when given a choice index, an item of the dialog the click
 * opened. A second test checks that under the "ta" locale the language row is absent while the
 * other rows still list.
 */
package com.talrafen.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talvatix.mnewsapp.MNMainActivity;
import com.talvatix.mnewsapp.preferences.PreferenceFragment;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The preference screens, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * The unchecked cast lets each caller get the fragment type it assigns to; because generics
     * are erased, a wrong position shows up only as a ClassCastException at the caller's
     * assignment. Position 0 is the general screen and 1 the notifications screen in the tests
     * below.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(TalrafenMainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        return (T) ((MNMainActivity.Adapter) pager.getAdapter()).getItem(position);
    }

    /** The summary shown in the preference's row. */
    static String summary(PreferenceFragment screen, int key) {
        // Uses the row index as a child index of the list, which holds only while every row up to
        // this preference is laid out; a row with no child view makes getChildAt return null and
        // findViewById throw NullPointerException.
        ListView list = (ListView) screen.getView();
        TextView summary = list.getChildAt(row(screen, key)).findViewById(android.R.id.summary);
        return summary.getText().toString();
    }

    /**
     * Compares the list's items by identity with the Preference found by key, counting up from 0.
     * The key must be listed on this screen, since the loop has no other stop.
     */
    static int row(PreferenceFragment screen, int key) {
        ListView list = (ListView) screen.getView();
        Preference pref = screen.findPreference(screen.getString(key));
        int row = 0;
        while (list.getItemAtPosition(row) != pref) row++;
        return row;
    }

    /** Clicks the preference's row in the list, and the choice in its dialog once it shows. */
    static void choose(PreferenceFragment screen, int key, int choice) throws Exception {
        ListView list = (ListView) screen.getView();
        int row = row(screen, key);
        // The row's own view, position and id are passed; Host.runOnce is called after the click
        // and before any dialog or summary is read.
        list.performItemClick(list.getChildAt(row), row, row);
        Host.runOnce();
        // A negative choice skips the dialog step, for a preference that acts on the row click
        // alone, as the sound row does below with -1.
        if (choice >= 0) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
            Host.runOnce();
        }
    }

    @Test
    public void choicesChangeTheSummariesAndTheSettings() throws Exception {
        // AboutFeedbackTest.open gets the drawer item id of the app preferences.
        TalrafenMainActivity main = AboutFeedbackTest.open(R.id.nav_app_prefs);
        MNSettings settings = new MNSettings(main);
        // Before any choice the general screen shows the defaults: System language and 3 days.
        PreferenceFragment general = page(main, 0);
        assertEquals("System language", summary(general, R.string.pref_locale_key));
        assertEquals("3 days", summary(general, R.string.pref_oldstories_key));

        // Index 2 of the old-stories list is the 14-day entry; both the summary and
        // delStoriesOlderThanDays must show it after the one click.
        choose(general, R.string.pref_oldstories_key, 2);
        assertEquals("14 days", summary(general, R.string.pref_oldstories_key));
        assertEquals(14, settings.delStoriesOlderThanDays());

        // Index 1 of the language list picks Tamil, which turns the system-language setting off
        // and opens a notice whose message is ui_pref_local_change.
        choose(general, R.string.pref_locale_key, 1);
        assertEquals("Tamil", summary(general, R.string.pref_locale_key));
        assertFalse(settings.useSystemLanguage());
        // This notice is the AppCompat AlertDialog, unlike the framework one cast in choose, so
        // the two casts are not interchangeable.
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ui_pref_local_change),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());

        // On the notifications screen the settings values are the chosen list indexes, 1 for both
        // time and region here.
        PreferenceFragment notifications = page(main, 1);
        assertEquals("At any time", summary(notifications, R.string.pref_notification_time_key));
        choose(notifications, R.string.pref_notification_time_key, 1);
        assertEquals("Only 8:00 to 20:00", summary(notifications, R.string.pref_notification_time_key));
        assertEquals(1, settings.selectedNotificationTime());

        assertEquals("All news", summary(notifications, R.string.pref_notification_region_key));
        choose(notifications, R.string.pref_notification_region_key, 1);
        assertEquals("No Malaysian news", summary(notifications, R.string.pref_notification_region_key));
        assertEquals(1, settings.selectedNotificationRegion());

        assertEquals("Notifications play a sound", summary(notifications, R.string.pref_notification_sound_key));
        // With -1 no dialog is clicked: the row click alone turns the sound preference from on to
        // off.
        choose(notifications, R.string.pref_notification_sound_key, -1);
        assertEquals("Notifications are silent", summary(notifications, R.string.pref_notification_sound_key));
        assertFalse(settings.playCustomNotificationSound());
    }

    @Test
    public void languageChoiceIsHiddenOnTamilDevices() throws Exception {
        // Set before the activity is opened, so its resources resolve under the "ta" locale.
        RuntimeEnvironment.setQualifiers("ta");
        PreferenceFragment general = page(AboutFeedbackTest.open(R.id.nav_app_prefs), 0);
        // The language preference is missing here, yet the old-stories row still lists and is
        // found by key.
        assertNull(general.findPreference(general.getString(R.string.pref_locale_key)));
        assertEquals("3 days", summary(general, R.string.pref_oldstories_key));
    }
}
