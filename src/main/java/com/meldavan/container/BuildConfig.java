package com.meldavan.container;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.c777.container";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "c777";
  public static final int VERSION_CODE = 537;
  public static final String VERSION_NAME = "5.3.7.202501272208";
}
