/*
 * Plain data holder for one EPG entry, tied to its channel by channelId.
 */
package com.garveren.modellibrary.model;

/**
 * A programme of a channel's EPG; start and stop in seconds since the epoch.
 */
public class Program {
    public long id;
    public long channelId;
    public long start;
    public long stop;
    public String title;
}
