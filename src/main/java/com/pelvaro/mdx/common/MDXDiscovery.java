package com.pelvaro.mdx.common;

import android.content.Context;

import com.pelvaro.sdk.apputils.api.AppUtils;

/**
 * Finds the management app that provides the MDX services and its provider.
 */
public final class MDXDiscovery {

    private MDXDiscovery() {
    }

    /** The management app's package. */
    public static String getProvider() {
        return AppUtils.getSHPackageName();
    }

    /** The authority of the management app's MDX provider. */
    public static String getUriAuthority() {
        return AppUtils.getSHMDXProviderAuthority();
    }

    /**
     * @return true when the MDX provider is installed
     */
    public static boolean confirmOrMigrateProvider(Context context) {
        return context.getPackageManager().resolveContentProvider(getUriAuthority(), 0) != null;
    }
}
