package com.talvatix.mnewsapp.setup;

/**
 * Receives the text of a remote file, on the main thread.
 */
public interface RemoteFileContentReceipient {

    void contentReceived(String content);
}
