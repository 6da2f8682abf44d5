package com.pelvaro.mdx.chooser;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the Sharefile hand-off (action sharefile.intent.action.MDX) among the Sharefile apps.
 */
class SharefileFilter {

    private static final String[] SHAREFILE_PACKAGES = { "com.sharefile.mobile", "com.sharefile.mobile.tablet", "com.sharefile.xenmobile" };

    static String[] getAllowedPackages() {
        return SHAREFILE_PACKAGES.clone();
    }

    static boolean isSharefileIntent(Intent intent) {
        return intent != null && "sharefile.intent.action.MDX".equals(intent.getAction());
    }

    static boolean isSharefilePackage(String packageName) {
        return Arrays.asList(SHAREFILE_PACKAGES).contains(packageName);
    }

    /**
     * @return the activities whose package is one of packages
     */
    static List<ResolveInfo> filterByPackages(List<ResolveInfo> activities, Intent intent, String[] packages) {
        List<String> allowed = Arrays.asList(packages);
        List<ResolveInfo> filtered = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : activities) {
            if (info.activityInfo != null && allowed.contains(info.activityInfo.packageName)) {
                filtered.add(info);
            }
        }
        return filtered;
    }
}
