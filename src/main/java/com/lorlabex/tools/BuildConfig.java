package com.lorlabex.tools;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.tools";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2021.09.09-15:09:39";
  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = -1;
}
