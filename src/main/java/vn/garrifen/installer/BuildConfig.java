package vn.garrifen.installer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.garrifen.installer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "system";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.5";
}
