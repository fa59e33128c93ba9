package com.lornenex.app.lib.media.crop;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.lornenex.app.lib.media.crop";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0";
}
