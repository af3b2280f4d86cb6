package com.solvito.wantiku;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvito.cehuishi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "WTK_z_cehui";
    public static final int VERSION_CODE = 4000;
    public static final String VERSION_NAME = "4.0.0.0";
}
