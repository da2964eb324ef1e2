package com.garveren.dvb.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Country names by upper-case code, read from Country.txt: one "CODE=Name" a line.
 */
public class CountryFromTxt {

    private static final List<String> lines = new ArrayList<String>();
    private static final Map<String, String> names = new ConcurrentHashMap<String, String>();

    public static synchronized boolean readTxt(String path) {
        lines.clear();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
            br.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void initmap() {
        names.clear();
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                names.put(line.substring(0, eq).trim().toUpperCase(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * The display name of code; an unknown code gives the code itself when orCode is true, else "".
     */
    public static String getCountryName(String code, boolean orCode) {
        String name = names.get(code);
        return name != null ? name : (orCode ? code : "");
    }
}
