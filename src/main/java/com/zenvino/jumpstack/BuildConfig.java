package com.zenvino.jumpstack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvino.jumpstack";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.9.0";
  // Field from the project's build configuration
  public static final String PLAY_BILLING_PUBLIC_KEY = "";
}
