/*
 * Exposes package manager queries and the component-state setter as static calls. Each casts thiz
 * to the platform package manager and forwards the arguments in order. Flag arguments are passed
 * through untouched, so their meaning and any filtering of results belong to the platform. Lookup
 * methods that declare NameNotFoundException let it propagate, and a thiz that is not a package
 * manager fails with a ClassCastException.
 */
package citrix.android.content.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import citrix.InterceptMethod;

import java.util.List;

/**
 * Static counterparts of {@link android.content.pm.PackageManager}; thiz must be one. Each call is
 * passed on to the real package manager.
 */
public class PackageManager {

    @InterceptMethod
    public static int checkPermission(Object thiz, String permName, String packageName) {
        return ((android.content.pm.PackageManager) thiz).checkPermission(permName, packageName);
    }

    /**
     * NameNotFoundException for a component unknown to the platform propagates unchanged. The same
     * holds for getPackageInfo and both getResourcesForApplication overloads.
     */
    @InterceptMethod
    public static ActivityInfo getActivityInfo(Object thiz, ComponentName component, int flags) throws NameNotFoundException {
        return ((android.content.pm.PackageManager) thiz).getActivityInfo(component, flags);
    }

    @InterceptMethod
    public static int getComponentEnabledSetting(Object thiz, ComponentName componentName) {
        return ((android.content.pm.PackageManager) thiz).getComponentEnabledSetting(componentName);
    }

    @InterceptMethod
    public static List<PackageInfo> getInstalledPackages(Object thiz, int flags) {
        return ((android.content.pm.PackageManager) thiz).getInstalledPackages(flags);
    }

    @InterceptMethod
    public static String getInstallerPackageName(Object thiz, String packageName) {
        return ((android.content.pm.PackageManager) thiz).getInstallerPackageName(packageName);
    }

    @InterceptMethod
    public static String getNameForUid(Object thiz, int uid) {
        return ((android.content.pm.PackageManager) thiz).getNameForUid(uid);
    }

    @InterceptMethod
    public static PackageInfo getPackageInfo(Object thiz, String packageName, int flags) throws NameNotFoundException {
        return ((android.content.pm.PackageManager) thiz).getPackageInfo(packageName, flags);
    }

    @InterceptMethod
    public static Resources getResourcesForApplication(Object thiz, ApplicationInfo app) throws NameNotFoundException {
        return ((android.content.pm.PackageManager) thiz).getResourcesForApplication(app);
    }

    /**
     * One overload is keyed by ApplicationInfo and this one by package name. A bare null argument
     * does not compile without a cast, because both parameter types accept null.
     */
    @InterceptMethod
    public static Resources getResourcesForApplication(Object thiz, String packageName) throws NameNotFoundException {
        return ((android.content.pm.PackageManager) thiz).getResourcesForApplication(packageName);
    }

    @InterceptMethod
    public static boolean hasSystemFeature(Object thiz, String featureName) {
        return ((android.content.pm.PackageManager) thiz).hasSystemFeature(featureName);
    }

    @InterceptMethod
    public static List<ResolveInfo> queryIntentActivities(Object thiz, Intent intent, int flags) {
        return ((android.content.pm.PackageManager) thiz).queryIntentActivities(intent, flags);
    }

    /**
     * Returns the platform's single best match for the intent, or null when nothing matches.
     * queryIntentActivities above returns every match as a list instead.
     */
    @InterceptMethod
    public static ResolveInfo resolveActivity(Object thiz, Intent intent, int flags) {
        return ((android.content.pm.PackageManager) thiz).resolveActivity(intent, flags);
    }

    @InterceptMethod
    public static ProviderInfo resolveContentProvider(Object thiz, String authority, int flags) {
        return ((android.content.pm.PackageManager) thiz).resolveContentProvider(authority, flags);
    }

    @InterceptMethod
    public static ResolveInfo resolveService(Object thiz, Intent intent, int flags) {
        return ((android.content.pm.PackageManager) thiz).resolveService(intent, flags);
    }

    /**
     * newState and flags are forwarded without any checks here, so any value the platform rejects
     * fails there, not in this method.
     */
    @InterceptMethod
    public static void setComponentEnabledSetting(Object thiz, ComponentName componentName, int newState, int flags) {
        ((android.content.pm.PackageManager) thiz).setComponentEnabledSetting(componentName, newState, flags);
    }
}
