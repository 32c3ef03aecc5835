package com.elnonix.behavioraltimer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elnonix.behavioraltimerfree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "timer_free";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "10.8.78";
}
