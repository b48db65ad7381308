/*
 * Abstract background worker that downloads and parses one RSS feed per intent and announces the
 * outcome with a local broadcast. onHandleIntent copies the request extras into fields and, if
 * asked, checks whether enough time has passed since that feed URL was last refreshed. It then
 * drives a SAX parse through the handler the subclass returns from getRssHandler. The fields set
 * at the start are read again by postNotification, which sends MSG_STORIES_FETCHED carrying the
 * section, category and counters.
 */
package com.talvatix.mnewsapp.pull;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
abstract public class MNFetchStoriesService extends IntentService {
    private static final String TAG = MNFetchStoriesService.class.getSimpleName();

    /**
     * Action of the local broadcast sent by postNotification; listeners register for this string
     * with LocalBroadcastManager.
     */
    public static final String MSG_STORIES_FETCHED = "com.talvatix.fetchstores.fetched";

    /**
     * Keys of the request extras; the section id, category name and label, and pushed id are
     * echoed back under the same keys in the result broadcast.
     */
    public static final String EXTRA_URI_STRING = "uriString";
    public static final String EXTRA_SECTION_ID = "sectionid";
    public static final String EXTRA_CAT_NAME = "catName";
    public static final String EXTRA_CAT_LABEL = "catLabel";
    public static final String EXTRA_FEED_URL = "feedurl";
    public static final String EXTRA_CHECK_LAPSE = "checktimelapse";
    public static final String EXTRA_PUSHED_SID = "pushedsid";

    /**
     * Keys under which the result broadcast carries the counters.
     */
    public static final String EXTRA_ITEMS_FETCHED = "itemsFetched";
    public static final String EXTRA_ITEMS_INSERTED = "insertCount";
    public static final String EXTRA_ITEMS_UPDATED = "updateCount";

    public static final String EXTRA_FETCHED_ITEMS = "fetchedItems";

    // Minimum time between successive refreshes
    protected static final int MIN_TIME_BETWEEN_REFRESH = 20;


    //-------------------------------------------------
    // Member variables
    protected int mSectionId;
    /**
     * Per-request state written by onHandleIntent and read by postNotification.
     */
    protected String mCatName;
    protected String mCatLabel;
    protected Uri mCurrentUri;

    // Feed-specific parameters
    protected String mPushedSid;
    /**
     * mItemsFetched is the size of the parsed list; in this class the insert and update counts are
     * only reset.
     */
    protected int mItemsFetched;
    protected int mInsertCount;
    protected int mUpdateCount;


    public MNFetchStoriesService() {
        super(MNFetchStoriesService.class.getName());
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so the fields hold the
     * current request only.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        mSectionId = intent.getIntExtra(EXTRA_SECTION_ID, 0);
        mCatName = intent.getStringExtra(EXTRA_CAT_NAME);
        mCatLabel = intent.getStringExtra(EXTRA_CAT_LABEL);
        String feedUrl = intent.getStringExtra(EXTRA_FEED_URL);
        mPushedSid = intent.getStringExtra(EXTRA_PUSHED_SID);
        // The same instance handles queued intents in turn, so without this reset a skipped or
        // failed fetch would report the previous request's numbers.
        mItemsFetched = mInsertCount = mUpdateCount = 0;

        List<Story> fetchedItems;
        String uriStr = intent.getStringExtra(EXTRA_URI_STRING);

        //--------------------------------
        // Check if time lapsed enough to refresh
        boolean timeLapseOk;
        boolean checkLapse = intent.getBooleanExtra(EXTRA_CHECK_LAPSE, false);
        if(checkLapse) {
            MNSettings sp = new MNSettings(this);

            // For fetching of individual section/category
            Log.i(TAG, "Checking lapse time for feed: " + feedUrl);
            // Keyed by feed URL, so each feed has its own refresh timer. A false result skips the
            // download, but the broadcast is still posted with zero counts.
            timeLapseOk = sp.timeOkForActionWithKey(feedUrl, MIN_TIME_BETWEEN_REFRESH, true);
            if(!timeLapseOk) {

                Log.i(TAG, "==> It's not time yet!");
            }
            else {
                Log.i(TAG, "==> okay to fetch!");
            }
        }
        else {
            Log.d(TAG, "Lapsed time not checked");
            timeLapseOk = true;
        }


        //-------------------------------
        // Now fetch
        try {
            if(timeLapseOk) {

                // Time okay to fetch!
                Log.d(TAG, "Fetching stories from URL: " + feedUrl);

                // A fresh parser is built for each request; the XMLReader feeds SAX events into
                // the subclass handler.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                XMLReader rssReader = saxParser.getXMLReader();

                URL rawfeedURL = new URL(feedUrl);
                // The handler looks categories up in the sections, which a push may need loaded first
                SectionsAndCategories.getInstance(getApplicationContext());
                MNRssHandler handler = getRssHandler(mSectionId);
                rssReader.setContentHandler(handler);
                // Parsing is synchronous: once parse returns, the whole stream has been read and
                // the handler holds its story list.
                rssReader.parse(new InputSource(rawfeedURL.openStream()));

                // Get results
                fetchedItems = handler.getStories();
                // For example, a feed with 25 items reports 25 under EXTRA_ITEMS_FETCHED.
                mItemsFetched = fetchedItems.size();

                Log.d(TAG, String.format("%d stories fetched.", fetchedItems.size()));
            }
            else {
                fetchedItems = null;
                Log.d(TAG, String.format(
                        "Not time to fetch '%s' yet", feedUrl));

            }

        } catch (IOException e) {
            // Each catch leaves fetchedItems null, and mItemsFetched keeps the 0 set at the start,
            // so listeners see a zero count rather than an error.
            Log.e(TAG + " RSS Handler IO", e.getMessage() + " >> " + e.toString());
            fetchedItems = null;
        } catch (SAXException e) {
            Log.e(TAG + " RSS Handler SAX", e.toString());
            fetchedItems = null;
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.e(TAG + " RSS Handler Parser", e.toString());
            fetchedItems = null;
        } catch (Exception e) {
            Log.e(TAG + " Feed Fetch", e.toString());
            fetchedItems = null;
            e.printStackTrace();
        }


        // Post notification
        Log.d(TAG, "Posting notification");
        // Reached on success, on a skipped fetch and after any caught exception.
        postNotification(fetchedItems);

    }

    //----------------------------------------
    // Abstract methods
    protected abstract MNRssHandler getRssHandler(int sectionId);

    /**
     * Subclass hook for persisting a list of parsed stories.
     */
    protected abstract void saveStories(List<Story> items);

    //--------------------------------------
    // Notification
    protected void postNotification(List<Story> fetchedItems) {
        // Sends only the request fields and counters recorded by onHandleIntent.
        Log.d(TAG, "Posting notification for " + mCatName);
        // Broadcast local event
        Intent msgIntent = new Intent(MSG_STORIES_FETCHED);
        msgIntent.putExtra(EXTRA_SECTION_ID, mSectionId);
        msgIntent.putExtra(EXTRA_CAT_NAME, mCatName);
        msgIntent.putExtra(EXTRA_CAT_LABEL, mCatLabel);
        msgIntent.putExtra(EXTRA_ITEMS_FETCHED, mItemsFetched);
        msgIntent.putExtra(EXTRA_ITEMS_INSERTED, mInsertCount);
        msgIntent.putExtra(EXTRA_ITEMS_UPDATED, mUpdateCount);
        msgIntent.putExtra(EXTRA_PUSHED_SID, mPushedSid);

        // The local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(msgIntent);
    }

}
