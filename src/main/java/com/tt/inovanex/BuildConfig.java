package com.tt.inovanex;

/**
 * Automatic file for use by the Android Build system.
 * Do not modify
 */

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "deferrosi.radio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "deferrosi";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "4.5";
}
