package com.lornenex.app.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lornenex.app.sdk";
  public static final String BUILD_TYPE = "release";
}
