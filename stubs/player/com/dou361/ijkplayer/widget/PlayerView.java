/*
 * Stand-in for the player library's video view (com.dou361.ijkplayer), a video renderer that is
 * not served in the form the app calls. It renders nothing: it keeps what it is given (play
 * source, video type, channel lists, selected item) so that a run can read it.
 */
package com.dou361.ijkplayer.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.dou361.ijkplayer.listener.OnShowThumbnailListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The setters for display options ignore their argument and only return this for chaining, and
 * startPlay only sets a flag, where the library's view drives a real player.
 */
public class PlayerView {

    private final ImageView thumbnail;
    private String playSource;
    private String videoType;
    private List<?> channelData = new ArrayList<Object>();
    private List<?> collectChannelData = new ArrayList<Object>();
    private int channelSelectedItem;
    private boolean playing;

    public PlayerView(Activity activity) {
        thumbnail = new ImageView(activity);
    }

    public PlayerView setScaleType(int type) { return this; }
    public PlayerView hideMenu(boolean hide) { return this; }
    public PlayerView hideBack(boolean hide) { return this; }
    public PlayerView hideCenterPlayer(boolean hide) { return this; }
    public PlayerView hideRotation(boolean hide) { return this; }
    public PlayerView hideSteam(boolean hide) { return this; }
    public PlayerView hideBottomBarExceptFullScreenButton(boolean hide) { return this; }
    public PlayerView forbidTouch(boolean forbid) { return this; }
    public PlayerView setForbidHideControlPanl(boolean forbid) { return this; }

    public PlayerView setPlaySource(String url) {
        playSource = url;
        return this;
    }

    public PlayerView setVideoType(String type) {
        videoType = type;
        return this;
    }

    public PlayerView showThumbnail(OnShowThumbnailListener listener) {
        listener.onShowThumbnail(thumbnail);
        return this;
    }

    public PlayerView startPlay() {
        playing = true;
        return this;
    }

    public void setChannelData(List<?> list) { channelData = new ArrayList<Object>(list); }
    public void setCollectChannelData(List<?> list) { collectChannelData = new ArrayList<Object>(list); }
    public void setChannelSelectedItem(int position) { channelSelectedItem = position; }
    /**
     * These lifecycle hooks do nothing here, while the library's view pauses and resumes its
     * player.
     */
    public void onResume() { }
    public void onPause() { }
    public void onConfigurationChanged(Configuration newConfig) { }

    public String getPlaySource() { return playSource; }
    public String getVideoType() { return videoType; }
    public List<?> getChannelData() { return channelData; }
    public List<?> getCollectChannelData() { return collectChannelData; }
    public int getChannelSelectedItem() { return channelSelectedItem; }
    public ImageView getThumbnail() { return thumbnail; }
    public boolean isPlaying() { return playing; }
}
