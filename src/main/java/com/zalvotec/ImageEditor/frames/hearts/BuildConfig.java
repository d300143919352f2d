package com.zalvotec.ImageEditor.frames.hearts;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvotec.ImageEditor.frames.hearts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "R5";
  public static final int VERSION_CODE = 25006;
  public static final String VERSION_NAME = "1.2.b25006";
}
