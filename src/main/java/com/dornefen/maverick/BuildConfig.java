package com.dornefen.maverick;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dornefen.maverick.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "2.8";
  public static final boolean PRO_VERSION = false;
}
