package com.bravonor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravonor.app.pet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pet";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.1.21";
}
