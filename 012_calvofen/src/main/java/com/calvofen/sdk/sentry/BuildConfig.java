package com.calvofen.sdk.sentry;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.calvofen.sdk.sentry";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.8.1";
}
