package com.melvomex.PocketDoc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvomex.PocketDoc";
  public static final String BUILD_TYPE = "pub_prod";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "6.0.9";
}
