package com.velvetro.ccframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.velvetro.ccframework";
  public static final String BUILD_TYPE = "pub_prod";
  public static final String FLAVOR = "pub_prod";
  public static final String CF_ENV_CONFIG_FILENAME = "cf_env.json";
}
