package com.raldatix.dutydroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.raldatix.dutydroid";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 27957;
  public static final String VERSION_NAME = "2.7957";
}
