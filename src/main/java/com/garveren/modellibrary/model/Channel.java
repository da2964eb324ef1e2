package com.garveren.modellibrary.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A headend channel. type is the type of its first service, for example "Radio".
 */
public class Channel implements Comparable<Channel> {
    public long id;
    public String name = "";
    public int number;
    public int numberMinor;
    public String type = "";
    public List<Long> tags = new ArrayList<Long>();
    public final List<Program> epg = new CopyOnWriteArrayList<Program>();
    private boolean collected;

    public boolean hasTag(long tagId) {
        return tags.contains(tagId);
    }

    public boolean isCollected() { return collected; }
    public void setCollected(boolean collected) { this.collected = collected; }

    @Override
    public int compareTo(Channel that) {
        return number != that.number ? (number < that.number ? -1 : 1) : name.compareTo(that.name);
    }
}
