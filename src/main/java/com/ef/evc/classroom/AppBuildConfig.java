/*
 * Plain holder of public mutable fields with only Java's defaults, null strings, false and zero,
 * until the host sets them.
 */
package com.ef.evc.classroom;

/**
 * Build values of the host app, filled in by the host and handed to EvcLauncher.Builder.
 */
public class AppBuildConfig {
    public String APPLICATION_ID;
    public String BUILD_TYPE;
    public boolean DEBUG;
    public String FLAVOR;
    public int VERSION_CODE;
    public String VERSION_NAME;
    public String TARGET_APPSTORE;
    public String APP_IDENTIFIER;
    public String APP_TRACKING_IDENTITY_PREFIX;
}
