package com.garveren.modellibrary.model;

/**
 * A stored headend: HTSP on port, HTTP streaming on streaming_port.
 */
public class Connection {
    public long id;
    public String name;
    public String address;
    public int port;
    public int streaming_port;
    public String username;
    public String password;
    public String wol_mac_address;
    public int wol_port;
    public boolean wol_broadcast;
    public boolean selected;
    public long playback_profile_id;
}
