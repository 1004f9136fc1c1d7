package ai.theme.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.blue.dragon.launchertheme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bluedragon";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String STP_ID = "YOUR_STP_ID";
}
