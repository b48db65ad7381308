package com.talvatix.mnewsapp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvatix.mnewsapp.R;

// Receiver of pushed stories alert intent.
public class MNPushedStoryReceiver extends BroadcastReceiver {

    MNPushedStoryReceiverActivity hostActivity;

    public MNPushedStoryReceiver(MNPushedStoryReceiverActivity activity) {

        hostActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get intent data
        final String pushedSid = intent.getStringExtra(MNFirebaseMessagingService.EXTRA_SID);
        final String title = intent.getStringExtra(MNFirebaseMessagingService.EXTRA_TITLE);


        // Set the title and text of the dialog

       AlertDialog dlg = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.ui_new_story)
                .setPositiveButton(R.string.ui_new_story_show, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // This implementation will be done by hosted activity
                        hostActivity.showPushedStory(pushedSid);
                    }

                })
                .setNegativeButton(context.getResources().getString(R.string.ui_new_story_later), null)
                .setMessage(title)
                .show();

        // Set the custom font
        TextView message = dlg.findViewById(android.R.id.message);
        message.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.custom_font_path)));


        // Mark message as handled - used to check if there are other receivers handling
        // the message
        getResultExtras(true).putInt(MNFirebaseMessagingService.HANDLED_MESSAGE,
                MNFirebaseMessagingService.NID_NEWMESSAGE);

    }

}
