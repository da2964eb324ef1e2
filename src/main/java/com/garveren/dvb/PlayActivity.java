/*
 * Keeps one process-wide play listener in a static field; setting a new listener replaces the old
 * one, and passing null clears it.
 */
package com.garveren.dvb;

/**
 * Where play messages (a stream address and its type) are handed to the screen that plays them.
 */
public class PlayActivity {

    public interface OnPlayMessageListener {
        void onPlayMessage(String url, String type);
    }

    private static OnPlayMessageListener onPlayMessageListener;

    public static void setOnPlayMessageListener(OnPlayMessageListener listener) {
        onPlayMessageListener = listener;
    }
}
