package com.norvotia.fastform;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norvotia.fastform";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "singapore";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.7";
  public static final Integer LOCALE_CODE = Integer.valueOf(3);
}
