package com.ralvenix.weightlossgoogleplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvenix.weightlossgoogleplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleFreeProd";
  public static final int VERSION_CODE = 102044;
  public static final String VERSION_NAME = "6.8.13";
  public static final String FLAVOR_audience = "googleFree";
  public static final String FLAVOR_tweaks = "prod";
}
