package com.zalvavik.liveplay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalvavik.liveup";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveup";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "0.6.2";
  public static final boolean SLOW_DOWN_CONNECTION = false;
  public static final boolean UAT_URL = false;
  public static final boolean USER_FRIENDLY = true;
  public static final boolean USE_MOCK_DATA = false;
}
