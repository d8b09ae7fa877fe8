package com.calvofen.sdk.support;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.calvofen.sdk.support";
  public static final String BUILD_TYPE = "release";
}
