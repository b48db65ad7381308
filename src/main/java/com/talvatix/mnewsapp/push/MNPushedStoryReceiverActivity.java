package com.talvatix.mnewsapp.push;

/**
 * A host of MNPushedStoryReceiver: it shows the pushed story the user asked for.
 */
public interface MNPushedStoryReceiverActivity {

    void showPushedStory(String sid);
}
