package com.garveren.dvb.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi, as the set-up service uses it.
 */
public class WiFiAdmin {

    private final WifiManager mWifiManager;
    private WifiInfo mWifiInfo;

    public WiFiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnable() {
        return mWifiManager.isWifiEnabled();
    }

    public void OpenWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void StartScan() {
        mWifiManager.startScan();
    }

    public void getWifiConnectInfo() {
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    public List<ScanResult> GetWifilist() {
        return mWifiManager.getScanResults();
    }

    /**
     * The connected SSID as Android reports it; "NULL" when there is no connection info.
     */
    public String GetSSID() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getSSID();
    }

    /**
     * type 1: open, 2: WEP, 3: WPA with the given key.
     */
    public WifiConfiguration CreatConfiguration(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case 2:
                config.wepKeys[0] = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
                break;
            case 3:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
        }
        return config;
    }

    /**
     * Adds the network and joins it; true on success.
     */
    public boolean AddNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        return netId != -1 && mWifiManager.enableNetwork(netId, true);
    }

    /**
     * The Wi-Fi IPv4 address, dotted; empty when there is none.
     */
    public String GetIntIp() {
        int ip = (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
        if (ip == 0) {
            return "";
        }
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
