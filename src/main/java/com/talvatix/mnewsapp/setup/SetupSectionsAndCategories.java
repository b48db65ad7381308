/*
 * Decides whether to fetch the sections-and-categories JSON from a configuration URL and, when
 * RemoteFileContentFetcher calls contentReceived, stores it and loads it into
 * SectionsAndCategories when this counts as a first sync. doSetup must run first because it sets
 * configUrl, which contentReceived compares and records. Every completed path ends with a local
 * broadcast of MSG_SECCATS_UPDATED, so listeners can reread the sections.
 */
package com.talvatix.mnewsapp.setup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvatix.mnewsapp.R;
import com.talvatix.mnewsapp.utils.MNSettings;

public class SetupSectionsAndCategories implements RemoteFileContentReceipient{

    private static final String TAG = "SetupSections";

    private static final String KEY_TO_CHECK_REFRESH = "SetupSectionsAndCategories";
    private static final int TIME_BETWEEN_REFRESH = 21600;  // 6 * 60 * 60

    public static final String MSG_SECCATS_UPDATED = "seccat_updated";

    private Context mContext;
    private ProgressDialog dialog;

    private String configUrl;


    public SetupSectionsAndCategories(Context context){
        this.mContext = context;
    }

    public void doSetup(String configUrl){
        MNSettings mnSettings = new MNSettings(mContext);
        this.configUrl = configUrl;
        SectionsAndCategories seccats = SectionsAndCategories.getInstance(mContext);
        // Computed on every call, whether or not a fetch follows.
        boolean timeForUpdate = mnSettings.timeOkForActionWithKey(KEY_TO_CHECK_REFRESH, TIME_BETWEEN_REFRESH, true);
        boolean hasSeccats = seccats.hasSectionsAndCategories();
        boolean hasData = seccats.hasSectionsAndCategoriesData();

        // Sections held in memory but an empty or near-empty stored file, such as after a failed
        // parse, still forces a fetch with the dialog.
        if(!hasData){
            hasSeccats = false;
        }

        // if configuration URL has changed, ie this is first sync, we want to fetch new data,
        boolean isFirstSync = !mnSettings.getLastSecCatsFile().equals(this.configUrl);
        // A change of URL forces a fetch with the dialog even inside the refresh interval.
        if(isFirstSync){
            hasSeccats = false;
        }

        Log.d(TAG, "SetupSectionsAndCategories has data: " + hasSeccats);

        RemoteFileContentFetcher remoteFileContentFetcher = new RemoteFileContentFetcher(this.configUrl, this);

        // Three cases: data present and the interval passed gives a fetch with no dialog; data
        // present and not yet time gives an immediate broadcast; otherwise a progress dialog is
        // shown and a fetch starts.
        if(hasSeccats) {
            if (timeForUpdate) {
                Log.d(TAG, "==> Time to update sections and categories!");
                remoteFileContentFetcher.fetch();
            } else {
                Log.d(TAG, "==> It's not time to setup sections and categories yet!");
                notifyComplete();
            }

        }else{
            dialog = ProgressDialog.show(mContext, mContext.getString(R.string.ui_do_seccat_title), mContext.getString(R.string.ui_do_seccat_message), true);
            remoteFileContentFetcher.fetch();
        }
    }

    @Override
    public void contentReceived(String content) {

        // Dismiss errors are ignored so that saving and the broadcast still happen. The field is
        // not cleared afterwards.
        if(dialog != null){
            try{
                dialog.dismiss();
            }catch(Exception e){

            }
        }


        // Checked before saving, because saving would make the stored data count as present, and
        // before the URL is recorded below. When data of the same URL already existed the new
        // content is only saved, and the sections in memory stay as they are until
        // reloadSectionsAndCategories runs.
        boolean isFirstSync = !SectionsAndCategories.getInstance(mContext).hasSectionsAndCategoriesData()
                || !new MNSettings(mContext).getLastSecCatsFile().equals(this.configUrl);

        SectionsAndCategories.getInstance(mContext).saveSectionsAndCategories(content);

        if(isFirstSync) {
            SectionsAndCategories.getInstance(mContext).loadSectionsAndCategories(content);
        }

        MNSettings mnSettings = new MNSettings(mContext);
        // Recorded after saving, so the next doSetup with the same URL no longer treats it as a
        // first sync.
        mnSettings.setLastSecCatsFile(this.configUrl);

        notifyComplete();
    }

    /**
     * Sent whether or not new content was loaded into memory.
     */
    private void notifyComplete(){
        Log.d(TAG, "Posting notify complete");
        Intent mIntent = new Intent(MSG_SECCATS_UPDATED);
        mIntent.putExtra("message", MSG_SECCATS_UPDATED);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                mIntent);
    }
}
