package com.garveren.modellibrary.model;

public class ChannelTag {
    public long id;
    public String name;
}
