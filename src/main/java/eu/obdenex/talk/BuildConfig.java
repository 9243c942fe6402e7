package eu.obdenex.talk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "eu.obdenex.talk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.00.00";
  public static final int VERSION_CODE = 3000;
}
