package jp.zenvanex.OmotenashiANE;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.zenvanex.OmotenashiANE";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER_BASE_URL = "https://api-common.example/api/";
  public static final String VERSION = "4.32.1";
}
