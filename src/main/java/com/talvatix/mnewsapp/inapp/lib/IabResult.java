package com.talvatix.mnewsapp.inapp.lib;

/**
 * The outcome of an in-app billing call: the store's response code and a message.
 */
public class IabResult {
    private final String mMessage;

    public IabResult(int response, String message) {
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

}
