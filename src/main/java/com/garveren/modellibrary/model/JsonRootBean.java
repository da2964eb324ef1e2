package com.garveren.modellibrary.model;

import java.io.Serializable;
import java.util.List;

/**
 * A country of the frequency table: its code and its frequencies.
 */
public class JsonRootBean implements Serializable {
    private String countryname;
    private List<Params> params;

    public String getCountryname() { return countryname; }
    public List<Params> getParams() { return params; }
}
