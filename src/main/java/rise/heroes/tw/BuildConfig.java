package rise.heroes.tw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "rise.heroes.tw";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "TW_TRA_72";
  public static final int VERSION_CODE = 2023022801;
  public static final String VERSION_NAME = "5.8.4";
}
