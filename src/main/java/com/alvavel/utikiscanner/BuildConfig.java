package com.alvavel.utikiscanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvavel.utikiscanner";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2022/12/13 1.8.0";
  public static final int VERSION_CODE = 3;
}
