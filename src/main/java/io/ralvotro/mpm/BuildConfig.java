package io.ralvotro.mpm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.ralvotro.mpm";
  public static final String BUILD_TYPE = "release";
  public static final String PUBLISH_VERSION = "2.29.0";
}
