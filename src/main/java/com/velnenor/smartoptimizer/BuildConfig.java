package com.velnenor.smartoptimizer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.smartoptimizer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14000008;
  public static final String VERSION_NAME = "14.0.A.0.8";
}
