package dev.taltebex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.taltebex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.2.9";
  public static final String APP_NAME = "弦 Xian";
  public static final String PROJECT_URL = "https://code.example/sample-user/Xian";
}
