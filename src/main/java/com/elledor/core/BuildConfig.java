package com.elledor.core;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.elledor.core";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean FAST_CONNECT_ENABLED = true;
  public static final String BUILD_TYPE = "release";
}
