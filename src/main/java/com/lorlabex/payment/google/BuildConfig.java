package com.lorlabex.payment.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.payment.google";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "";
  // Field from default config.
  public static final int VERSION_CODE = -1;
  public static final String BUILD_TIME = "2021.09.07-15:27:13";
}
