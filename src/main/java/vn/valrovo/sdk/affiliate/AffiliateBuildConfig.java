/*
 * Compile-time constants describing this library build: a release build with debugging off, and
 * its version code and name.
 */
package vn.valrovo.sdk.affiliate;

public final class AffiliateBuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "vn.valrovo.sdk.affiliate";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 21;

  public static final String VERSION_NAME = "1.1.21";
}
