package com.telnoria.payment.wallet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telnoria.payment.wallet";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_APP_KEY";
  public static final String UTSVersion = "30373944393830";
  public static final int VERSION_CODE = 372;
  public static final String VERSION_NAME = "3.0.1";
}
