package com.pelrafen.an;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelrafen.an";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "axxon2";
  public static final int VERSION_CODE = 24150323;
  public static final String VERSION_NAME = "2.17.0.2415-577f2c0";
  public static final boolean QR_SCAN_SUPPORTED = true;
  public static final String[] SERVER_NAME_AXXONNEXT = {"AxxonNext"};
  public static final String[] SERVER_NAME_INTELLECT = {"Intellect","LTV-Zenit"};
  public static final boolean AXXONNET_SUPPORTED = true;
  public static final boolean INTELLECT_PLAN_SUPPORTED = true;
  public static final String BUILD_TIME = "2020-03-23T14:38Z";
  public static final String BUILD_NUMBER = "DEVELOPMENT";
  public static final String BUILD_KEY = "DEVELOPMENT";
  public static final String VCS_IDS = "577f2c0";
  public static final String VCS_IDN = "2415";
  public static final String VCS_BRANCH = "release";
}
