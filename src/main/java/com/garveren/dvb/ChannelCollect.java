/*
 * Holds one row of the CHANNEL_COLLECT table as a plain bean; ChannelCollectDao fills it through
 * the full constructor or the setters and reads it through the getters, so these accessor names
 * must stay as they are.
 */
package com.garveren.dvb;

/**
 * A favourites row: a channel, by name (val) and id, and whether it is marked. Written as
 * greenDAO generates it.
 */
public class ChannelCollect {

    /**
     * Null until the row is inserted; ChannelCollectDao then sets it from the new row id, and
     * while it is null hasKey reports false.
     */
    private Long id;
    private String category;
    private String val;
    private long channelId;
    private boolean isCollected;

    public ChannelCollect(Long id, String category, String val, long channelId, boolean isCollected) {
        this.id = id;
        this.category = category;
        this.val = val;
        this.channelId = channelId;
        this.isCollected = isCollected;
    }

    public ChannelCollect() {
    }

    public Long getId() { return this.id; }
    public void setId(Long id) { this.id = id; }
    public String getCategory() { return this.category; }
    public void setCategory(String category) { this.category = category; }
    public String getVal() { return this.val; }
    public void setVal(String val) { this.val = val; }
    public long getChannelId() { return this.channelId; }
    public void setChannelId(long channelId) { this.channelId = channelId; }
    public boolean getIsCollected() { return this.isCollected; }
    public void setIsCollected(boolean isCollected) { this.isCollected = isCollected; }
}
