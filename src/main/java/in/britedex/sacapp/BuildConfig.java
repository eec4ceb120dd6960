package in.britedex.sacapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "in.britedex.sacapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "britedex";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.2.2";
}
