/*
 * Serializable value holder for one frequency entry, with getters and setters for three fields.
 * equals and hashCode both use all three fields, so entries compare by value, including in
 * hash-based collections.
 */
package com.garveren.modellibrary.model;

import java.io.Serializable;

/**
 * One frequency of a country's table: frequency and bandwidth in Hz, and the city it serves.
 */
public class Params implements Serializable {
    private int frequency;
    private int bandwidth;
    private String cityname;

    public int getFrequency() { return frequency; }
    public void setFrequency(int frequency) { this.frequency = frequency; }
    public int getBandwidth() { return bandwidth; }
    public void setBandwidth(int bandwidth) { this.bandwidth = bandwidth; }
    public String getCityname() { return cityname; }
    public void setCityname(String cityname) { this.cityname = cityname; }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false. cityname may be null on either
        // side, and two nulls match.
        if (!(o instanceof Params)) return false;
        Params p = (Params) o;
        return frequency == p.frequency && bandwidth == p.bandwidth
                && (cityname == null ? p.cityname == null : cityname.equals(p.cityname));
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal objects share a hash. For
        // example, frequency 1, bandwidth 2 and a null cityname give 31 * (31 + 2) + 0 = 1023.
        return 31 * (31 * frequency + bandwidth) + (cityname == null ? 0 : cityname.hashCode());
    }
}
