package com.syvefen.readerscalendar;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syvefen.readerscalendar";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "1.24.0";
}
