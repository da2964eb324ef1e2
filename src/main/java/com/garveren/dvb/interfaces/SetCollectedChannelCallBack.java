package com.garveren.dvb.interfaces;

/**
 * Called after a channel's favourite mark changed.
 */
public interface SetCollectedChannelCallBack {
    void SetCollectedChannel();
}
