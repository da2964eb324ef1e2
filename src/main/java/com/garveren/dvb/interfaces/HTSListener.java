package com.garveren.dvb.interfaces;

/**
 * Receives the app's connection, channel and ticket messages.
 */
public interface HTSListener {
    void onMessage(String action, Object obj);
}
