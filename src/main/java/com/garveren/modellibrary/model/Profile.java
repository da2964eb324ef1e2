/*
 * Mutable record of a playback profile with public fields. The initialisers give a disabled,
 * untranscoded profile with an empty name, empty codecs and the matroska container.
 */
package com.garveren.modellibrary.model;

/**
 * A playback profile; a new one streams the headend's default container untranscoded.
 */
public class Profile {
    public long id;
    public boolean enabled = false;
    public String name = "";
    public String container = "matroska";
    public boolean transcode = false;
    public String resolution = "";
    public String audio_codec = "";
    public String video_codec = "";
    public String subtitle_codec = "";
}
