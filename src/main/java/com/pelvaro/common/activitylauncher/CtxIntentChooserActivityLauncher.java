/*
 * Decides, for each kind of activity start, whether the intent launches at once or first goes
 * through a resolver dialog. Every public method applies allowPassthrough. When it passes, the
 * caller's ResolverFragment.Callback is invoked right away with the unchanged intent. Otherwise
 * ResolverFragment.showResolverDialog is called and the callback is attached to the fragment it
 * returns.
 */
package com.pelvaro.common.activitylauncher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.List;

public class CtxIntentChooserActivityLauncher {

    /**
     * Uses null options and the same pass-through decision as the four-argument overload.
     */
    public static void startActivity(Activity aContext, Intent intent, ResolverFragment.Callback callback) {
        startActivity(aContext, intent, callback, null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivity(Activity aContext, Intent intent, ResolverFragment.Callback callback, Bundle options) {
        boolean isPassThrough = allowPassthrough(aContext, intent);
        if (!isPassThrough) {
            // If showResolverDialog returns null, no callback is attached and this call launches
            // nothing.
            ResolverFragment fragment = ResolverFragment.showResolverDialog(aContext, intent);
            if (fragment != null) {
                fragment.setCallback(callback);
            }
        } else {
            // callback must not be null on this path, since it is called directly.
            callback.setIntent(intent);
        }
    }

    public static void startActivityFromChild(Activity aContext, Activity child, Intent intent,
                                              int requestCode, ResolverFragment.Callback callback) {
        startActivityFromChild(aContext, child, intent, requestCode, null, callback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivityFromChild(Activity aContext, Activity child, Intent intent,
                                              int requestCode, Bundle options, ResolverFragment.Callback callback) {
        boolean isPassThrough = allowPassthrough(aContext, intent);
        if (!isPassThrough) {
            ResolverFragment fragment = ResolverFragment.showResolverDialog(aContext, intent);
            if (fragment != null) {
                fragment.setCallback(callback);
            }
        } else {
            callback.setIntent(intent);
        }
    }

    public static void startActivityFromFragment(Activity aContext, Fragment fragment, Intent intent,
                                                 int requestCode, ResolverFragment.Callback callback) {
        startActivityFromFragment(aContext, fragment, intent, requestCode, null, callback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void startActivityFromFragment(Activity aContext, Fragment fragment, Intent intent,
                                                 int requestCode, Bundle options,
                                                 ResolverFragment.Callback callback) {
        boolean isPassThrough = allowPassthrough(aContext, intent);
        if (!isPassThrough) {
            ResolverFragment resolverFragment = ResolverFragment.showResolverDialog(aContext, intent);
            if (resolverFragment != null) {
                resolverFragment.setCallback(callback);
            }
        } else {
            callback.setIntent(intent);
        }
    }

    public static void startActivityForResult(Activity aContext, Intent intent,
                                              int requestCode, ResolverFragment.Callback callback) {
        boolean isPassThrough = allowPassthrough(aContext, intent);
        if (!isPassThrough) {
            ResolverFragment resolverFragment = ResolverFragment.showResolverDialog(aContext, intent);
            if (resolverFragment != null) {
                resolverFragment.setCallback(callback);
            }
        } else {
            callback.setIntent(intent);
        }
    }

    /**
     * Chooser-style intents that carry both an Intent under EXTRA_INTENT and a non-empty
     * EXTRA_INITIAL_INTENTS array always get the dialog. Otherwise only the number of activities
     * reported by getResolvedIntents decides: 2 matches give false and the dialog, while 1 match,
     * 0 matches or a null list give true.
     */
    private static boolean allowPassthrough(Activity aContext, Intent intent) {
        // Never pass through Activity Chooser Intents carrying initial intents.
        Parcelable intentParcelable = citrix.android.content.Intent.getParcelableExtra(intent, Intent.EXTRA_INTENT);
        if (intentParcelable != null && intentParcelable instanceof Intent) {
            Parcelable[] parcelables = citrix.android.content.Intent.getParcelableArrayExtra(intent,
                    Intent.EXTRA_INITIAL_INTENTS);
            // An empty initial-intents array does not force the dialog; the resolve count decides
            // instead.
            if (parcelables != null && parcelables.length > 0) {
                return false;
            }
        }
        // Pass through in case the intent resolves to at most a single activity.
        List<ResolveInfo> infos = ResolverFragment.getResolvedIntents(aContext, intent);
        // A null list is treated like no match, so the launch is attempted directly.
        return infos == null || infos.size() <= 1;
    }
}
