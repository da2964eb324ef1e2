/*
 * Stand-in for the player library's channel pager (com.dou361.ijkplayer), which is not served in
 * the form the app calls: it keeps the listener that a channel picked in the pager is handed to.
 */
package com.dou361.ijkplayer.adapter;

/**
 * A single static listener is shared, and each set replaces the last.
 */
public class ChannelViewpagerAdapter {

    public interface OnPlayListener {
        void OnPlay(long channelId, int position);
    }

    private static OnPlayListener onPlayListener;

    public static void setOnPlayListener(OnPlayListener listener) {
        onPlayListener = listener;
    }

    public static OnPlayListener getOnPlayListener() {
        return onPlayListener;
    }
}
