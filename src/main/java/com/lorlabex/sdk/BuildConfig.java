package com.lorlabex.sdk;

public final class BuildConfig {
    public static final String BUILD_TIME = "2021.09.07-17:24:29";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sdk";
    public static final String VERSION_NAME = "";
    public static final int VERSION_CODE = -1;
}
