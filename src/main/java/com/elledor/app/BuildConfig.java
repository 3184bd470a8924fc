package com.elledor.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elledor.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean FAST_CONNECT_ENABLED = true;
  public static final int VERSION_CODE = 11391015;
  public static final String VERSION_NAME = "1.1.39.10.15";
}
