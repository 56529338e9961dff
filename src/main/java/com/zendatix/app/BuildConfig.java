package com.zendatix.app;

/** 由 Gradle 为 package {@code com.zendatix.app} 生成。 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zendatix.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "parent";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.1.0";
  public static final String APP_FLAVOR = "parent";
  /** 入口 URL。 */
  public static final String ENTRY_URL = "https://appassets.androidplatform.net/assets/web/index.html";
}
