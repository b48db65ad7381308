package com.talvatix.mnewsapp.setup;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a remote text file off the main thread and hands its text to the receipient on the
 * main thread. A failed download is logged and hands nothing.
 */
public class RemoteFileContentFetcher {
    private static final String TAG = RemoteFileContentFetcher.class.getSimpleName();

    private final String url;
    private final RemoteFileContentReceipient receipient;

    public RemoteFileContentFetcher(String url, RemoteFileContentReceipient receipient) {
        this.url = url;
        this.receipient = receipient;
    }

    public void fetch() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not fetch " + url + ": " + e);
                return;
            }
            mainHandler.post(() -> receipient.contentReceived(text.toString()));
        }).start();
    }
}
