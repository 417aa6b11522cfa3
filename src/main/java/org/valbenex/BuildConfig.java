package org.valbenex;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.valbenex";
    public static final String BUILD_TYPE = "release";
    public static final String WATCHAPP_UUID = "b58637ec-1436-49d6-8315-b5e3ffc25e22";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "0.1.0";
    public static final boolean DEBUG = false;
}
