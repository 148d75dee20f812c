package dk.daltario.dialognet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.daltario.aabenraa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aabenraa";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "3.5.3";
}
