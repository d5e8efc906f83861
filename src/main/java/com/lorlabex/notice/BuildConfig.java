package com.lorlabex.notice;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.notice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wm";
  public static final String VERSION_NAME = "";
  public static final String BUILD_TIME = "2021.04.07-12:08:10";
  public static final int VERSION_CODE = -1;
}
