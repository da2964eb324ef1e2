package com.garveren.dvb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean LOG_DEBUG = DEBUG;
  public static final String APPLICATION_ID = "com.garveren.dvb.dvbt2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DVBT2";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "3.8.2.8_release";
  public static final String dvb_network_name = "dvb_network_dvbt2";
  public static final String pindianFileName = "pindian-dvbt2.txt";
  public static final boolean useCreateAllMuxes = true;
}
