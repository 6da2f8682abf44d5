/*
 * Permission name constants: one app-specific permission and one platform permission.
 */
package com.pelvaro.browser;

public final class Manifest {
    public static final class permission {
        public static final String PREFERENCE_IMPORTER = "com.pelvaro.browser.permission.PREFERENCE_IMPORTER";
        public static final String QUERY_ALL_PACKAGES = "android.permission.QUERY_ALL_PACKAGES";
    }
}
