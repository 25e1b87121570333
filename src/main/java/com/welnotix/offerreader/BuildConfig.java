package com.welnotix.offerreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_PLAY_STORE_BUILD = false;
  public static final String APPLICATION_ID = "com.welnotix.offerreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "directApk";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.3.30";
}
