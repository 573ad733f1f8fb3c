package com.CallaVel.FillTheFridgeTest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.CallaVel.FillTheFridgeTest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1800;
  public static final String VERSION_NAME = "49.0.1";
}
