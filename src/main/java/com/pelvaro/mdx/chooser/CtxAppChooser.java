/*
 * Enforces document-exchange and device-feature policies on outgoing and inbound intents by
 * rewriting them, narrowing their handlers or dropping them before launch. interceptIntent is the
 * entry point. It unwraps chooser intents, filters any initial intents, and passes each target
 * through blockRestrictedIntent. The target then goes down either the outbound open-in path
 * (getOpenInPolicy, resolveWithPolicy) or the inbound path (getInboundPolicy, applyInboundPolicy),
 * which query the PackageManager, keep only allowed handlers and return a single explicit intent,
 * a new chooser or null. removeUnsafeExtras covers the receiving side, stripping content from SEND
 * and VIEW intents whose sender is not allowed. Shared static state holds a ten-second cache of
 * managed package names, a lazily built exclusion list and a lazily built chooser intent used to
 * compare actions.
 */
package com.pelvaro.mdx.chooser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.APIContainment.policies.PolicyProviderConstants.InboundDocumentPolicyValue;
import com.pelvaro.APIContainment.policies.PolicyProviderConstants.PolicyValue;
import com.pelvaro.mdx.common.MDXDiscovery;
import com.pelvaro.mdx.hooks.HookConfig;
import com.pelvaro.mdx.lib.IntuneUtils;
import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.mdx.plugins.Agent;
import com.pelvaro.mdx.plugins.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CtxAppChooser {

    /**
     * Created lazily by isChooserAction and kept for the life of the process; only its action is
     * read.
     */
    private static Intent chooserIntent = null;
    /**
     * Action strings filled once by the static initializer below; nothing in this class removes
     * entries.
     */
    static ArrayList<String> blockedActions = new ArrayList<String>();
    /**
     * Built on first demand from the OpenInExclusionList policy by getExclusionList; stays null
     * while that policy is null or empty.
     */
    private static ExclusionList exclusionList = null;
    /**
     * Declared before the static block, so the set already exists when initCameraActions fills it
     * during class initialization; it is public and mutable, so isCameraAction also sees entries
     * added elsewhere.
     */
    public static HashSet<String> cameraActions = new HashSet<String>();
    private static final String TAG = "MDX-CtxAppChooser";
    /**
     * Ten seconds in milliseconds, compared against SystemClock.elapsedRealtime differences in
     * getManagedPackages.
     */
    private static final long cacheTimeout = TimeUnit.SECONDS.toMillis(10);
    /**
     * Replaced with a fresh list on each refresh rather than cleared, so a list already handed to
     * a caller keeps its old contents.
     */
    static List<String> managedPackages = new ArrayList<String>();
    /**
     * Zero means never queried, which forces getManagedPackages to refresh on its first call.
     */
    static long lastQueryTime = 0;

    static {
        // Runs once at class load; camera actions go into their own set through initCameraActions
        // at the end of this block.
        blockedActions.add("android.app.action.ADD_DEVICE_ADMIN");
        blockedActions.add("android.app.action.SET_NEW_PASSWORD");
        blockedActions.add("android.app.action.START_ENCRYPTION");
        blockedActions.add(Intent.ACTION_GET_CONTENT);
        blockedActions.add(Intent.ACTION_PICK);
        blockedActions.add("android.intent.action.RINGTONE_PICKER");
        blockedActions.add(Intent.ACTION_DIAL);
        blockedActions.add("android.speech.tts.engine.CHECK_TTS_DATA");
        blockedActions.add(Intent.ACTION_MAIN);
        initCameraActions();
    }

    /**
     * Returns the intent to launch in place of intent, or null when no allowed app may handle it.
     * Intents addressed to this app's package, or to the fixed authentication activity class, pass
     * through untouched. Intents already carrying the GENERATED_INTENT extra, or aimed by
     * component at HookConfig.managedAppPackage, are only inspected for blocked features, so a
     * chooser this method produced is not filtered a second time.
     */
    public static Intent interceptIntent(Context context, Fragment fragment, Intent intent) {
        List<String> blockedFeatures = new ArrayList<String>();

        ArrayList<Parcelable> originalInitialIntents = new ArrayList<Parcelable>();
        ComponentName component = intent.getComponent();
        Intent mdxIntent = intent;
        if (!((intent.getPackage() != null && intent.getPackage().equals(context.getPackageName())) ||
                (component != null && ("com.microsoft.aad.adal.AuthenticationActivity".equals(component.getClassName()))))) {
            if (intent.getBooleanExtra("com.pelvaro.MAM.Android.ManagedApp.CtxActivityStub.GENERATED_INTENT", false) || isFromManagedApp(intent)) {

                // Generated or managed-app intents are only inspected for blocked features
                IntentInspector.inspect(intent, blockedFeatures);
                if (blockedFeatures.size() != 0) {
                    Logging.getPlugin().Warning(TAG, " Blocked feature : " + blockedFeatures.toString());
                    IntentNotifier.notifyBlocked(blockedFeatures);
                }
            } else {
                Parcelable[] tempInitialIntents = null;
                // filter the initial intents and collect them so they can be restored at the end
                if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
                    // Copies before editing so the caller's intent keeps its original initial
                    // intents; the filtered survivors are also collected so they can be merged
                    // back once the target itself has been filtered.
                    mdxIntent = new Intent(intent);
                    tempInitialIntents = filterInitialIntents(context, mdxIntent, blockedFeatures);
                    if (tempInitialIntents != null) {
                        mdxIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, tempInitialIntents);
                    }
                }
                // Survivors are kept in a local list because the extra on mdxIntent may be
                // replaced further down.
                if (tempInitialIntents != null) {
                    originalInitialIntents.addAll(Arrays.asList(tempInitialIntents));
                }

                // Resolve Nested Intents
                Intent resolvedIntent = resolveChooserTarget(context, mdxIntent);
                // Filter the resolved target intent
                Intent modifiedMdxIntent = filterTargetIntent(context, resolvedIntent, blockedFeatures);

                // A chooser built by buildChooserFromList or buildChooser carries its extra
                // candidates as initial intents; they join the survivors collected above so that
                // no allowed candidate is lost.
                if (modifiedMdxIntent != null) {
                    tempInitialIntents = modifiedMdxIntent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                    if (tempInitialIntents != null) {
                        originalInitialIntents.addAll(Arrays.asList(tempInitialIntents));
                    }
                }

                // Identity test: filterTargetIntent returns the same instance only when it rewrote
                // nothing, and mdxIntent (possibly the copy with filtered initial intents) is then
                // returned as is. Example: a chooser wrapping an allowed, unchanged SEND with
                // initial intents [X, Y], where Y is blocked, yields the chooser copy holding only
                // [X].
                if (modifiedMdxIntent == resolvedIntent) {
                    IntentNotifier.notifyBlocked(blockedFeatures);
                } else if (originalInitialIntents.size() > 0) {
                    // When the target became a chooser, all collected initial intents replace its
                    // own list. Example: one surviving original initial intent plus the two extra
                    // candidates of a three-app chooser puts three initial intents on that
                    // chooser.
                    if (modifiedMdxIntent != null && isChooserAction(modifiedMdxIntent.getAction())) {
                        modifiedMdxIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, originalInitialIntents.toArray(new Parcelable[0]));
                        mdxIntent = modifiedMdxIntent;
                    } else {
                        Logging.getPlugin().Debug(TAG, "Original intent had extra inital intents size:" + originalInitialIntents.size());
                        // If the modified intent is null then the first initial intent becomes the target
                        if (modifiedMdxIntent == null) {
                            Intent tmpIntent = (Intent) originalInitialIntents.remove(0);
                            modifiedMdxIntent = new Intent(tmpIntent);
                        }
                        // With candidates left over, a new chooser targets modifiedMdxIntent and
                        // offers the rest; with none left, the single intent is launched directly.
                        if (originalInitialIntents.size() > 0) {
                            mdxIntent = Intent.createChooser(modifiedMdxIntent, null);
                            mdxIntent.putExtra(Intent.EXTRA_INTENT, modifiedMdxIntent);
                            mdxIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, originalInitialIntents.toArray(new Parcelable[0]));
                        } else {
                            mdxIntent = modifiedMdxIntent;
                        }
                    }
                    // Marks the result so that, when it comes back through interceptIntent, it
                    // takes the inspect-only branch instead of being filtered again.
                    mdxIntent.putExtra("com.pelvaro.MAM.Android.ManagedApp.CtxActivityStub.GENERATED_INTENT", true);
                    if (blockedFeatures.size() > 0) {
                        IntentNotifier.notifyBlocked(blockedFeatures);
                    }
                } else {
                    // There are no initial intents to fall back on, so a null here means the
                    // launch is dropped.
                    if (modifiedMdxIntent == null) {
                        IntentInspector.log(Log.ERROR, "No allowed applications can handle intent", mdxIntent);
                    }
                    if (blockedFeatures.size() != 0) {
                        IntentNotifier.notifyBlocked(blockedFeatures);
                    } else if (modifiedMdxIntent == null) {
                        // Only show the blocked policy notice if no other actionable matches were found
                        IntentNotifier.notifyBlockedPolicy();
                    }
                    // May be null; callers receive null when no allowed handler exists.
                    mdxIntent = modifiedMdxIntent;
                }
            }
        }
        // On the pass-through paths this is the argument itself.
        return mdxIntent;
    }

    /**
     * Applies the outbound open-in policy. UNRESTRICTED leaves the intent as is. RESTRICTED and
     * any other value go through applyPolicyToIntent, which may return the same intent, a narrowed
     * copy, a chooser or null.
     */
    private static Intent applyOpenInPolicy(Intent mdxIntent, Context context) {

        switch (getOpenInPolicy()) {
            case RESTRICTED:
                IntentInspector.log(Log.ERROR, "OpenIn Restricted", mdxIntent);
                mdxIntent = applyPolicyToIntent(context, mdxIntent, PolicyValue.RESTRICTED);
                break;
            case UNRESTRICTED:
                IntentInspector.log(Log.ERROR, "OpenIn Unrestricted", mdxIntent);
                break;
            default:
                IntentInspector.log(Log.ERROR, "OpenIn Blocked", mdxIntent);
                mdxIntent = applyPolicyToIntent(context, mdxIntent, PolicyValue.BLOCKED);
                break;

        }
        return mdxIntent;
    }

    // Filter out the initial intents and return a new array of the ones still allowed
    // Returns null if the intent has no extras
    private static Parcelable[] filterInitialIntents(Context context, Intent mdxIntent, List<String> blockedFeatures) {

        Bundle extras = mdxIntent.getExtras();
        if (extras == null) {
            return null;
        }
        Parcelable[] extraIntentsParcel = extras.getParcelableArray(Intent.EXTRA_INITIAL_INTENTS);

        ArrayList<Parcelable> modifiedInitialIntents = new ArrayList<Parcelable>();

        if (extraIntentsParcel != null) {
            // Intent entries that filterTargetIntent blocks come back null and are dropped;
            // parcelables that are not Intents are kept unchanged. Example: for [A, B], where B is
            // an image-capture intent and the Camera policy is on, the result is [A] and Camera is
            // added to blockedFeatures.
            for (Parcelable value : extraIntentsParcel) {
                if (value instanceof Intent) {
                    value = filterTargetIntent(context, (Intent) value, blockedFeatures);
                }
                if (value != null) {
                    modifiedInitialIntents.add(value);
                }
            }
        }
        // An empty array, not null, comes back when every entry was dropped or the extra held no
        // array, so interceptIntent still writes the extra back.
        return modifiedInitialIntents.toArray(new Parcelable[modifiedInitialIntents.size()]);
    }

    /**
     * Returns null when a device feature is blocked. Otherwise it returns the result of
     * routeByAction: the same instance, a narrowed copy, a chooser or null. Callers compare the
     * result with the argument by identity to tell whether anything changed.
     */
    private static Intent filterTargetIntent(Context context, Intent firstIntent, List<String> blockedFeatures) {

        String action = firstIntent.getAction();
        Intent modifiedMdxIntent = blockRestrictedIntent(firstIntent, blockedFeatures);
        // we only want to check for specific management
        // if we are not blocking the intent outright
        if (modifiedMdxIntent == firstIntent) {
            // Gallery intents only have their blocked features recorded here; both branches carry
            // the same instance into routeByAction.
            if (IntentInspector.isGalleryIntent(firstIntent)) {
                IntentInspector.log(Log.WARN, "Gallery intent", firstIntent);
                IntentInspector.inspect(firstIntent, blockedFeatures);
            } else {
                IntentInspector.log(Log.WARN, "Generic intent", firstIntent);
                modifiedMdxIntent = firstIntent;
            }

            modifiedMdxIntent = routeByAction(context, modifiedMdxIntent, action);
        }

        return modifiedMdxIntent;
    }

    public static boolean isGetContentAction(String action) {
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * Called from the static initializer; adding an action here makes blockRestrictedIntent check
     * it against the Camera policy.
     */
    private static void initCameraActions() {
        cameraActions.add(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraActions.add(MediaStore.ACTION_VIDEO_CAPTURE);
        cameraActions.add(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
        cameraActions.add("android.media.action.STILL_IMAGE_CAMERA");
        cameraActions.add("android.media.action.STILL_IMAGE_CAMERA_SECURE");
        cameraActions.add("android.media.action.VIDEO_CAMERA");
        cameraActions.add("com.android.camera.action.CROP");

    }

    /**
     * Compares against the action of an Intent.createChooser result, which is ACTION_CHOOSER; a
     * null action never matches.
     */
    private static boolean isChooserAction(String action) {
        if (chooserIntent == null) {
            chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_CHOOSER), "ACTION_CHOOSER");
        }

        return (action != null) && (action.equals(chooserIntent.getAction()));
    }

    /**
     * Synchronized so that concurrent first calls build at most one list. Once built, the list is
     * kept and later changes to OpenInExclusionList are not re-read; while the policy is null or
     * empty, every call reads it again.
     */
    private static synchronized ExclusionList getExclusionList() {
        if (exclusionList == null) {
            String actionsCsv = PolicyManager.getPolicy("OpenInExclusionList");
            if (actionsCsv != null && !actionsCsv.isEmpty()) {
                exclusionList = new ExclusionList(actionsCsv);
            }
        }
        return exclusionList;
    }

    public static boolean isRecordSoundAction(String action) {
        if (MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * A VIEW intent counts as SMS by the mms-sms MIME type or by an SMS-family data scheme; SENDTO
     * counts only by scheme; any other action is never SMS.
     */
    private static boolean isSmsIntent(Intent mdxIntent) {
        String action = mdxIntent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            return "vnd.android-dir/mms-sms".equals(mdxIntent.getType()) || isSmsUri(mdxIntent);
        } else if (Intent.ACTION_SENDTO.equals(action)) {
            return isSmsUri(mdxIntent);
        }
        return false;
    }

    /**
     * A target that passes isTrustedTarget is excluded before the exclusion list is consulted;
     * with no exclusion list, only such targets are excluded.
     */
    private static boolean isExcludedIntent(Context context, Intent mdxIntent) {
        if (isTrustedTarget(context, mdxIntent)) {
            return true;
        }
        ExclusionList exclusions = getExclusionList();
        if (exclusions != null) {
            return exclusions.matches(mdxIntent);
        }
        return false;
    }

    /**
     * Maps the DocumentExchange policy string, compared without regard to case, to a value.
     * Agent.isManagedByIntune() forces UNRESTRICTED, and a null, empty or unknown string falls
     * back to BLOCKED. Example: "securitygroup" gives RESTRICTED.
     */
    public static PolicyValue getOpenInPolicy() {
        String openInPolicy = PolicyManager.getPolicy("DocumentExchange");
        if (Agent.isManagedByIntune() || "Unrestricted".equalsIgnoreCase(openInPolicy)) {
            return PolicyValue.UNRESTRICTED;
        } else if ("SecurityGroup".equalsIgnoreCase(openInPolicy)) {
            return PolicyValue.RESTRICTED;
        } else {
            return PolicyValue.BLOCKED;
        }
    }

    /**
     * Splits the whitelist policy on commas, trims each entry and requires an exact match.
     * Example: "a.one, b.two" matches "b.two" but not "b". A null or empty policy matches nothing.
     */
    public static boolean isWhiteListed(String inboundPackageName) {
        String whiteList = CtxAppChooser.getInboundWhitelist();
        if (!TextUtils.isEmpty(whiteList)) {
            for (String whiteListedPackageName : whiteList.split(",")) {
                if (whiteListedPackageName.trim().equals(inboundPackageName)) {
                    Logging.getPlugin().Debug(TAG, "isWhiteListed: Found package name in whitelist;");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the intent's package is this app or a package passing isAllowedPackage, or when
     * its explicit component belongs to a package passing isAllowedPackage; a component in this
     * app's own package does not count on its own.
     */
    private static boolean isTrustedTarget(Context context, Intent mdxIntent) {
        String targetPackage = mdxIntent.getPackage();
        if ((targetPackage != null && targetPackage.equals(context.getPackageName())) ||
                (targetPackage != null && isAllowedPackage(context, targetPackage)) ||
                (mdxIntent.getComponent() != null && isAllowedPackage(context, mdxIntent.getComponent().getPackageName()))) {
            return true;
        }
        return false;
    }

    /**
     * Matches by the component's class name only; the package part of the component is not
     * checked.
     */
    public static boolean isPickLastPhotoIntent(Intent mdxIntent) {
        return (mdxIntent != null) && (mdxIntent.getComponent() != null)
                && ("com.pelvaro.email.activity.PickLastPhotoActivity".equals(mdxIntent.getComponent().getClassName()));
    }

    /**
     * Copies oldIntent's flags onto the result, overwriting any it had, so a chooser built by
     * Intent.createChooser launches with the caller's flags; a null result is passed on.
     */
    public static Intent applyPolicyToIntent(Context context, Intent oldIntent, PolicyValue policy) {
        Intent newIntent = resolveWithPolicy(context, oldIntent, policy);
        if (newIntent != null) {
            newIntent.setFlags(oldIntent.getFlags());
        }
        return newIntent;
    }

    /**
     * Returns the cached list while less than ten seconds have passed since the last refresh. When
     * Agent.isManagedByIntune() is true, the list is parsed from the comma-separated
     * managedPackageList policy and returned before lastQueryTime is set, so that branch rebuilds
     * on every call. Otherwise the provider found by MDXDiscovery is queried, and the timestamp is
     * updated even when the query fails, so a failure yields an empty list for the next ten
     * seconds.
     */
    static List<String> getManagedPackages() {
        if (lastQueryTime == 0 || SystemClock.elapsedRealtime() - lastQueryTime >= cacheTimeout) {
            managedPackages = new ArrayList<String>();
            if (Agent.isManagedByIntune()) {

                // For Intune managed apps the managed package list comes from policy
                String openInExceptionList = PolicyManager.getPolicy("managedPackageList");
                if (!TextUtils.isEmpty(openInExceptionList)) {
                    for (String managedPackageName : openInExceptionList.split(",")) {
                        managedPackages.add(managedPackageName.trim());
                    }
                }
                return managedPackages;
            } else {
                ContentResolver resolver = ((Context) HookConfig.appContext).getContentResolver();
                ContentProviderClient providerClient = null;
                // Only query the provider if it could be confirmed or migrated
                if (MDXDiscovery.confirmOrMigrateProvider((Context) HookConfig.appContext))
                    providerClient = resolver.acquireContentProviderClient(MDXDiscovery.getUriAuthority());

                if (providerClient != null) {
                    String securityGroupId = PolicyManager.getPolicy("SecurityGroup");
                    // Queries the /openin path on the discovered authority for the ManagedAppList
                    // column, passing the SecurityGroup policy value as the selection.
                    Uri uri = new Uri.Builder().scheme("citrix").path("/openin").authority(MDXDiscovery.getUriAuthority()).build();
                    Cursor cursor = null;
                    try {
                        String[] projection = new String[] { "ManagedAppList" };
                        cursor = providerClient.query(uri, projection, securityGroupId, null, null);
                    } catch (RemoteException e) {
                        Logging.getPlugin().Error(TAG, "Failed to query", e);
                    }

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The column holds Base64 text of a marshalled Parcel. Unmarshalling
                            // it and rewinding to position zero lets readBundle read the Bundle
                            // whose MamAppPackages entry lists the package names.
                            byte[] pblob = Base64.decode(cursor.getString(cursor.getColumnIndex("ManagedAppList")), Base64.DEFAULT);
                            Parcel list = Parcel.obtain();
                            list.unmarshall(pblob, 0, pblob.length);
                            list.setDataPosition(0);
                            Bundle bundle = null;
                            bundle = list.readBundle();
                            ArrayList<String> array = bundle.getStringArrayList("MamAppPackages");
                            if (array != null) {
                                managedPackages.addAll(array);
                            }
                        }
                        cursor.close();
                    }
                    // Reached after the cursor is handled whether or not the query threw
                    // RemoteException, so an acquired client is released on both paths.
                    providerClient.release();
                } else {
                    Logging.getPlugin().Warning(TAG, "Failed to obtain ContentProviderClient for MDXProvider");
                }
            }

            lastQueryTime = SystemClock.elapsedRealtime();
        }
        return managedPackages;
    }

    public static boolean isCameraAction(String action) {
        if (cameraActions.contains(action)) {
            return true;
        }
        return false;
    }

    /**
     * Filter for the BLOCKED outbound policy. The package comes from whichever of activityInfo,
     * providerInfo or serviceInfo is set. Non-exported components are kept only when they belong
     * to this app. Exported ones are kept when they belong to this app, pass isExcludedIntent or
     * are the platform resolver activity.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<ResolveInfo> filterBlockedApps(Context ctx, List<ResolveInfo> activities, Intent i) {
        List<ResolveInfo> allowedActivities = new ArrayList<ResolveInfo>();
        String contextPackageName = ctx.getPackageName();
        // One copy of i is reused for every entry, with its package overwritten per entry so that
        // isExcludedIntent sees each candidate's package.
        Intent tempIntent = new Intent(i);
        for (ResolveInfo act : activities) {
            String pkgName = null;
            boolean exported = false;
            if (act.activityInfo != null) {
                pkgName = act.activityInfo.packageName;
                exported = act.activityInfo.exported;
            } else if (act.providerInfo != null) {
                pkgName = act.providerInfo.packageName;
                exported = act.providerInfo.exported;
            } else if (act.serviceInfo != null) {
                pkgName = act.serviceInfo.packageName;
                exported = act.serviceInfo.exported;
            }

            if (pkgName != null) {
                tempIntent.setPackage(pkgName);
            }

            if (!exported) {
                if (contextPackageName.equals(pkgName)) {
                    allowedActivities.add(act);
                }
                continue;
            }

            if (contextPackageName.equals(pkgName) || isExcludedIntent(ctx, tempIntent) || isResolverActivity(act)) {
                Logging.getPlugin().Debug(TAG, "Blocked Mode, allowed app : " + pkgName + " intent : " + tempIntent);
                allowedActivities.add(act);
            }
        }
        return allowedActivities;
    }

    /**
     * Scheme comparison is case-sensitive, and an intent with no data URI is never SMS.
     */
    private static boolean isSmsUri(Intent mdxIntent) {
        Uri data = mdxIntent.getData();
        return data != null && ("sms".equals(data.getScheme()) ||
                "smsto".equals(data.getScheme()) ||
                "mmsto".equals(data.getScheme()) ||
                "mms".equals(data.getScheme()));
    }

    /**
     * Filter for the BLOCKED inbound policy. Like filterBlockedApps, but it reads activityInfo
     * only and admits exported apps through the inbound whitelist instead of the exclusion list.
     */
    public static List<ResolveInfo> filterInboundApps(Context ctx, List<ResolveInfo> receivingApplicationList, Intent intent) {
        List<ResolveInfo> allowedActivities = new ArrayList<ResolveInfo>();
        String contextPackageName = ctx.getPackageName();
        String pkgName = null;
        for (ResolveInfo act : receivingApplicationList) {
            pkgName = act.activityInfo.packageName;
            if (!act.activityInfo.exported) {
                if (contextPackageName.equals(pkgName)) {
                    allowedActivities.add(act);
                }
                continue;
            }

            if (contextPackageName.equals(pkgName) || isWhiteListed(pkgName) || isResolverActivity(act)) {
                Logging.getPlugin().Debug(TAG, "InboundDocumentExchange Blocked Mode, allowed app : " + pkgName);
                allowedActivities.add(act);
            }
        }
        return allowedActivities;
    }

    /**
     * Leaves oldIntent unchanged when no default activity matches or the policy is UNRESTRICTED.
     * Otherwise one allowed app yields a copy limited to that package, several yield a chooser
     * from buildChooser, and none yields null. Example: four matches filtered to two give a
     * chooser targeting the first app with the second as an initial intent.
     */
    private static Intent applyInboundPolicy(Context context, Intent oldIntent, InboundDocumentPolicyValue policy) {
        Intent newIntent = oldIntent;
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the same set an
        // implicit startActivity would resolve.
        List<ResolveInfo> list = pm.queryIntentActivities(oldIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() != 0 && policy != InboundDocumentPolicyValue.UNRESTRICTED) {
            List<ResolveInfo> filteredList = filterInboundByPolicy(context, policy, list, oldIntent);
            List<ResolveInfo> actualList = checkInboundResults(context, pm, oldIntent, list, filteredList, policy);
            if (actualList.size() == 1) {
                newIntent = new Intent(oldIntent);
                newIntent.setPackage(actualList.get(0).activityInfo.packageName);
            } else if (actualList.size() != 0) {
                newIntent = buildChooser(context, oldIntent, actualList);
            } else {
                newIntent = null;
            }
        }
        return newIntent;
    }

    /**
     * GET_CONTENT and ACTION_CHOOSER follow the inbound policy; every other action, including
     * null, follows the outbound open-in policy.
     */
    private static Intent routeByAction(Context context, Intent mdxIntent, String action) {
        if (isGetContentAction(action) || Intent.ACTION_CHOOSER.equals(action)) {
            mdxIntent = routeInbound(mdxIntent, context);
        } else {
            mdxIntent = applyOpenInPolicy(mdxIntent, context);
        }
        return mdxIntent;
    }

    /**
     * filterBlockedApps, filterInboundApps, filterRestrictedApps and filterActivities accept an
     * entry matched here when its component is exported.
     */
    private static boolean isResolverActivity(ResolveInfo activity) {
        return activity.activityInfo != null && "com.android.internal.app.ResolverActivity".equals(activity.activityInfo.name);
    }

    /**
     * True only for an explicit component whose package equals HookConfig.managedAppPackage; an
     * intent without a component never matches.
     */
    public static boolean isFromManagedApp(Intent mdxIntent) {
        return mdxIntent.getComponent() != null && HookConfig.managedAppPackage.equals(mdxIntent.getComponent().getPackageName());

    }

    /**
     * Follows EXTRA_INTENT through nested ACTION_CHOOSER or ACTION_PICK_ACTIVITY wrappers and
     * returns the innermost intent, or intent itself when the chain ends in null. For an outer
     * chooser, the innermost wrapper's EXTRA_TITLE is copied onto the target. Example: a chooser
     * whose EXTRA_INTENT is a chooser titled Share wrapping SEND returns that SEND carrying the
     * title Share.
     */
    public static Intent resolveChooserTarget(Context context, Intent intent) {
        if (intent.getAction() != null
                && (isChooserAction(intent.getAction()) || (intent.getAction().equals(Intent.ACTION_PICK_ACTIVITY)))) {
            Intent newIntent = intent;
            Intent oldIntent = null;
            // The loop also stops at a wrapper that has no extras, in which case that wrapper
            // itself is returned.
            while (newIntent != null && newIntent.getAction() != null
                    && (isChooserAction(newIntent.getAction()) || newIntent.getAction().equals(Intent.ACTION_PICK_ACTIVITY))
                    && newIntent.getExtras() != null) {
                oldIntent = newIntent;
                newIntent = newIntent.getExtras().getParcelable(Intent.EXTRA_INTENT);
            }
            if (newIntent != null) {
                if (isChooserAction(intent.getAction()) && oldIntent != null) {
                    Bundle bundle = oldIntent.getExtras();
                    if (bundle != null) {
                        String title = bundle.getString(Intent.EXTRA_TITLE);
                        if (title != null) {
                            newIntent.putExtra(Intent.EXTRA_TITLE, title);
                        }
                    }
                }
                intent = newIntent;
            }
        }
        return intent;
    }

    /**
     * Each allowed app gets a copy of orig limited to its package and tagged with MDX-PackageName
     * set to this app's package. shouldRemoveExtras reads that tag on the receiving side when the
     * sender is otherwise unknown. The first copy becomes the chooser target and the rest its
     * initial intents; an empty list returns null.
     */
    static Intent buildChooser(Context ctx, Intent orig, List<ResolveInfo> allowed) {
        Intent chooser = null;
        List<Intent> newIntents = new ArrayList<Intent>(allowed.size());
        for (ResolveInfo info : allowed) {
            Intent intent = new Intent(orig);
            intent.setPackage(info.activityInfo.packageName);
            intent.putExtra("MDX-PackageName", ctx.getPackageName());
            newIntents.add(intent);
        }

        if (newIntents.size() > 0) {
            chooser = Intent.createChooser(newIntents.remove(0), null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, newIntents.toArray(new Parcelable[0]));
        }

        return chooser;
    }

    /**
     * Checks only the action against the exclusion list; returns false while the
     * OpenInExclusionList policy is unset.
     */
    public static boolean isExcludedAction(String action) {
        ExclusionList exclusions = getExclusionList();
        if (exclusions != null) {
            return exclusions.matchesAction(action);
        }
        return false;
    }

    /**
     * Filter for the RESTRICTED inbound policy. Exported apps pass when getManagedPackages lists
     * them, when they are whitelisted, when they are the resolver activity, or when
     * SharefileFilter recognises both the intent and the package. Non-exported ones pass only when
     * they belong to this app.
     */
    public static List<ResolveInfo> filterRestrictedApps(Context ctx, List<ResolveInfo> activities, Intent i) {
        List<ResolveInfo> allowedActivities = new ArrayList<ResolveInfo>();
        List<String> inSecurityActivities = getManagedPackages();
        String pkgName = null;
        Intent tempIntent = new Intent(i);
        String contextPackageName = ctx.getPackageName();
        for (ResolveInfo info : activities) {
            pkgName = info.activityInfo.packageName;
            tempIntent.setPackage(pkgName);
            if (!info.activityInfo.exported) {
                if (pkgName.equals(contextPackageName)) {
                    allowedActivities.add(info);
                }
                continue;
            }

            if (((inSecurityActivities != null) && (inSecurityActivities.contains(pkgName))) || isWhiteListed(pkgName) || isResolverActivity(info)
                    || (SharefileFilter.isSharefileIntent(i) && SharefileFilter.isSharefilePackage(pkgName))) {
                Logging.getPlugin().Debug(TAG, "InboundDocumentExchange Restricted Mode, allowed app : " + pkgName);
                allowedActivities.add(info);
            }
        }
        return allowedActivities;
    }

    /**
     * Raw policy value; isWhiteListed and shouldRemoveExtras treat null or empty as an empty
     * whitelist.
     */
    public static String getInboundWhitelist() {
        return PolicyManager.getPolicy("InboundDocumentExchangeWhitelist");
    }

    /**
     * Used by checkResults for its MATCH_ALL retry; UNRESTRICTED and any other value give an empty
     * list, so that retry then adds nothing.
     */
    private static List<ResolveInfo> filterByBlockedPolicy(Context context, PolicyValue policy, List<ResolveInfo> list, Intent intent) {
        List<ResolveInfo> filteredList;
        switch (policy) {
            case RESTRICTED:
                filteredList = CtxAppChooser.filterActivities(context, list, intent);
                break;
            case BLOCKED:
                filteredList = CtxAppChooser.filterBlockedApps(context, list, intent);
                break;
            case UNRESTRICTED:
            default:
                filteredList = new ArrayList<ResolveInfo>();
                break;
        }
        return filteredList;
    }

    /**
     * Decides whether inbound content must be stripped. Only SEND, SEND_MULTIPLE and VIEW are
     * checked, and an UNRESTRICTED inbound policy lets everything through. The sender is taken
     * from the referrer, then the calling activity, then the MDX-PackageName extra, and an unknown
     * sender is blocked. Once the sender is known, the provider, this app and whitelisted packages
     * pass; in RESTRICTED mode a package in the managed security group also passes, and anything
     * else returns true.
     */
    private static boolean shouldRemoveExtras(Activity activity, Intent intent) {
        String action = intent.getAction();

        // If it's not an action we want to worry about, let it show through
        ArrayList<String> whitelistedActions = new ArrayList<String>();
        whitelistedActions.add(Intent.ACTION_SEND);
        whitelistedActions.add(Intent.ACTION_SEND_MULTIPLE);
        whitelistedActions.add(Intent.ACTION_VIEW);

        if (action == null) {
            Logging.getPlugin().Debug(TAG, "Intent Action was null, not monitored");
            return false;
        }

        if (!whitelistedActions.contains(action)) {
            Logging.getPlugin().Debug(TAG, action + " not monitored");
            return false;
        }

        IntentInspector.logIntentDetails(intent);

        InboundDocumentPolicyValue policy = getInboundPolicy();

        if (policy == InboundDocumentPolicyValue.UNRESTRICTED) {
            Logging.getPlugin().Info(TAG, "shouldRemoveExtrasFromIntent: Inbound open-in is unrestricted; let it through");
            return false;
        }

        // getCallingActivity() can return null here
        ComponentName callerName = null;
        if (activity != null) {
            // getCallingActivity is set only when this activity was started for a result, so plain
            // starts leave it null.
            callerName = activity.getCallingActivity();
        }

        String packageName = null;

        // Are referrers supported?
        if (Build.VERSION.SDK_INT >= 22 && activity != null) {
            packageName = getReferrerPackage(activity);
            // take the package name from an android-app:// referrer
            if (packageName != null) {
                Uri referrerUri = Uri.parse(packageName);
                packageName = "android-app".equals(referrerUri.getScheme()) ? referrerUri.getHost() : null;
            }
        }

        // With neither a caller nor a referrer, only the MDX-PackageName extra, as added by
        // buildChooser or buildChooserFromList, can identify the sender.
        if (callerName == null && packageName == null) {
            if (!intent.hasExtra("MDX-PackageName")) {
                IntentNotifier.notifyBlockedPolicy();
                Logging.getPlugin().Warning(TAG, "shouldRemoveExtrasFromIntent: No component name, can't tell what this is, assuming it's bad");
                return true;
            }

            packageName = intent.getExtras().getString("MDX-PackageName");
        } else if (packageName == null) {
            packageName = callerName.getPackageName();
        }

        Logging.getPlugin().Debug(TAG, "shouldRemoveExtrasFromIntent: package name is " + packageName);

        // always allow from the provider and this app itself
        if (MDXDiscovery.getProvider().equals(packageName) || (activity != null && activity.getPackageName().equals(packageName))) {
            Logging.getPlugin().Debug(TAG, "shouldRemoveExtrasFromIntent: always allow from WH/X1 and myself");
            return false;
        }

        String whiteList = CtxAppChooser.getInboundWhitelist();
        // whitelist, aka always allow from..
        if (!TextUtils.isEmpty(whiteList)) {
            for (String whiteListedPackageName : whiteList.split(",")) {
                if (whiteListedPackageName.trim().equals(packageName)) {
                    Logging.getPlugin().Info(TAG, "shouldRemoveExtrasFromIntent: Found package name in whitelist; we're good");
                    return false;
                }
            }
        }

        // Outside restricted mode anything not whitelisted is blocked
        if (policy != InboundDocumentPolicyValue.RESTRICTED) {
            IntentNotifier.notifyBlockedPolicy();
            Logging.getPlugin().Warning(TAG, "shouldRemoveExtrasFromIntent: policy is " + policy.toString());
            return true;
        }

        // user policy says we've been restricted to the same security group - have we?
        if (isInSecurityGroup(packageName)) {
            Logging.getPlugin().Info(TAG, "shouldRemoveExtrasFromIntent: same security group; we're good");
            return false;
        }

        // Not whitelisted and not in the same security group: block
        IntentNotifier.notifyBlockedPolicy();
        Logging.getPlugin().Warning(TAG, "shouldRemoveExtrasFromIntent: not whitelisted, not in same security group. Block.");
        return true;
    }

    /**
     * When filtering removed every default-category match, retries with PackageManager.MATCH_ALL,
     * which also returns activities outside the default category, and filters that larger list;
     * the result can still be empty.
     */
    static List<ResolveInfo> checkInboundResults(Context context, PackageManager pm, Intent intent, List<ResolveInfo> list,
            List<ResolveInfo> filteredList, InboundDocumentPolicyValue policy) {
        if (list.size() > 0 && filteredList.size() == 0) {
            IntentInspector.log(Log.DEBUG, "MDX Inbound Filter removed all Activities to handle intent", intent);
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (activities != null && activities.size() > 0) {
                IntentInspector.log(Log.DEBUG, "MDX Inbound Filter MATCH_ALL found " + activities.size() + " Activities to handle Intent", intent);
                filteredList = filterInboundByPolicy(context, policy, activities, intent);
            }
        }
        Logging.getPlugin().Debug(TAG, "Total allowed apps = " + Integer.toString(filteredList.size()));
        return filteredList;
    }

    /**
     * True only when the explicit component equals one of the three ComponentName constants below
     * and the action is the fixed MDX action string; an intent with no component never matches.
     */
    public static boolean isSharefileMdxIntent(Intent intent) {
        if ((intent != null) &&
                (sharefileComponent.equals(intent.getComponent()) ||
                        sharefileTabletComponent.equals(intent.getComponent()) ||
                        sharefileXenmobileComponent.equals(intent.getComponent())) &&
                "sharefile.intent.action.MDX".equals(intent.getAction()))
            return true;
        return false;
    }

    private static final ComponentName sharefileComponent = new ComponentName("com.sharefile.mobile",
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");

    private static final ComponentName sharefileTabletComponent = new ComponentName("com.sharefile.mobile.tablet",
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");

    private static final ComponentName sharefileXenmobileComponent = new ComponentName("com.sharefile.xenmobile",
            "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");

    /**
     * Outbound counterpart of checkInboundResults: it refilters a MATCH_ALL query with
     * filterByBlockedPolicy.
     */
    static List<ResolveInfo> checkResults(Context context, PackageManager pm, Intent intent, List<ResolveInfo> unfilteredList,
            List<ResolveInfo> filteredList, PolicyValue policy) {
        if (unfilteredList.size() > 0 && filteredList.size() == 0) {
            IntentInspector.log(Log.DEBUG, "MDX Filter removed all Activities to handle intent", intent);

            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (activities != null && activities.size() > 0) {
                IntentInspector.log(Log.DEBUG, "MDX Filter MATCH_ALL found " + activities.size() + " Activities to handle Intent", intent);
                filteredList = filterByBlockedPolicy(context, policy, activities, intent);
            }
        }
        Logging.getPlugin().Debug(TAG, "Total allowed apps = " + Integer.toString(filteredList.size()));
        return filteredList;
    }

    /**
     * Returns oldIntent unchanged when nothing matches, the policy is UNRESTRICTED or
     * ActionFilter.isActionBlocked returns true for it. Otherwise the matches are filtered by
     * policy and widened through checkResults if filtering emptied them. The survivors then become
     * an explicit intent for one, a chooser from buildChooserFromList for several, or null for
     * none.
     */
    @TargetApi(19)
    static Intent resolveWithPolicy(Context context, Intent oldIntent, PolicyValue policy) {
        Intent newIntent = oldIntent;
        PackageManager pm = context.getPackageManager();
        // GET_RESOLVED_FILTER fills each ResolveInfo's filter field; MATCH_DEFAULT_ONLY limits
        // results to activities in the default category.
        int flags = PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER;
        List<ResolveInfo> list = pm.queryIntentActivities(oldIntent, flags);

        if (list != null && list.size() != 0 && policy != PolicyValue.UNRESTRICTED && !ActionFilter.isActionBlocked(oldIntent, policy)) {
            List<ResolveInfo> filteredList = null;
            switch (policy) {
                case RESTRICTED:
                    filteredList = CtxAppChooser.filterActivities(context, list, oldIntent);
                    break;
                case BLOCKED:
                    filteredList = CtxAppChooser.filterBlockedApps(context, list, oldIntent);
                    break;
                default:
                    filteredList = CtxAppChooser.filterBlockedApps(context, list, oldIntent);
                    break;
            }
            List<ResolveInfo> actualList = CtxAppChooser.checkResults(context, pm, oldIntent, list, filteredList, policy);
            if (actualList.size() != 0) {
                // Example: three matches filtered to one non-resolver activity give a copy with
                // that activity's component set explicitly, so no chooser appears.
                if (actualList.size() == 1) {
                    newIntent = new Intent(oldIntent);
                    // A resolver activity leaves the intent unchanged
                    if (!isResolverActivity(actualList.get(0))) {
                        ResolveInfo resolveInfo = (ResolveInfo) actualList.get(0);
                        if (resolveInfo.activityInfo != null) {
                            newIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name));
                        } else if (resolveInfo.serviceInfo != null) {
                            newIntent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName,
                                    resolveInfo.serviceInfo.name));
                        } else if (resolveInfo.providerInfo != null) {
                            newIntent.setComponent(new ComponentName(resolveInfo.providerInfo.packageName,
                                    resolveInfo.providerInfo.name));
                        } else {
                            newIntent.setPackage(actualList.get(0).activityInfo.packageName);
                        }
                    }
                } else {
                    newIntent = buildChooserFromList(context, oldIntent, actualList);
                }
            } else {
                Logging.getPlugin().Warning(TAG, " No allowed app found to handle this intent");
                newIntent = null;
            }
        }

        return newIntent;
    }

    /**
     * Stable partition: entries whose package getManagedPackages lists keep their relative order
     * ahead of the rest, and entries with no package are dropped. Example: [A unmanaged, B
     * managed, C unmanaged] becomes [B, A, C].
     */
    public static List<ResolveInfo> sortManagedFirst(List<ResolveInfo> activities) {
        Logging.getPlugin().Detail(TAG, "Performing sorting based on Managed App");

        List<String> managedPkges = CtxAppChooser.getManagedPackages();

        List<ResolveInfo> managedActivities = new ArrayList<ResolveInfo>();
        List<ResolveInfo> allActivities = new ArrayList<ResolveInfo>();

        String pkgName = null;

        for (ResolveInfo info : activities) {
            pkgName = null;
            // get the package name from ActivityInfo, OR ProviderInfo OR ServiceInfo (i.e in case the resolveinfo has no activity)
            if (info.activityInfo != null) {
                pkgName = info.activityInfo.packageName;
            } else if (info.providerInfo != null) {
                pkgName = info.providerInfo.packageName;
            } else if (info.serviceInfo != null) {
                pkgName = info.serviceInfo.packageName;
            }

            // Check for null and, if appropriate, sort the package into the managed list
            if (pkgName != null) {
                if ((managedPkges != null) && (managedPkges.contains(pkgName))) {
                    managedActivities.add(info);
                } else {
                    allActivities.add(info);
                }
            }
        }

        // fill the array with the unmanaged apps last
        if (allActivities.size() > 0)
            managedActivities.addAll(managedActivities.size(), allActivities);

        return managedActivities;
    }

    /**
     * Like buildChooser, but sorts managed apps first, so the first managed app becomes the
     * chooser's target and the rest become initial intents; the MDX-PackageName tag is added the
     * same way.
     */
    static Intent buildChooserFromList(Context context, Intent intent, List<ResolveInfo> allowed) {
        Intent chooser = null;
        List<Intent> newIntents = new ArrayList<Intent>(allowed.size());
        List<ResolveInfo> sortedList = sortManagedFirst(allowed);
        for (ResolveInfo info : sortedList) {
            Intent newIntent = new Intent(intent);
            newIntent.setPackage(info.activityInfo.packageName);
            newIntent.putExtra("MDX-PackageName", context.getPackageName());
            newIntents.add(newIntent);
        }

        if (newIntents.size() > 0) {
            Intent newIntent = newIntents.remove(0);
            IntentInspector.log(Log.ERROR,
                    "Final Chooser intent",
                    newIntent);
            chooser = Intent.createChooser(newIntent, null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, newIntents.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    /**
     * Filter for the RESTRICTED outbound policy. When SharefileFilter supplies a package list and
     * recognises the intent, that filter decides alone. Otherwise entries with no package are
     * skipped and non-exported ones pass only for this app. Exported ones pass when they are
     * managed, excluded by isExcludedIntent, or the resolver activity.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<ResolveInfo> filterActivities(Context ctx, List<ResolveInfo> activities, Intent i) {
        String[] allowedPackages = SharefileFilter.getAllowedPackages();
        if (allowedPackages != null && SharefileFilter.isSharefileIntent(i))
            return SharefileFilter.filterByPackages(activities, i, allowedPackages);

        List<ResolveInfo> allowedActivities = new ArrayList<ResolveInfo>();
        List<String> inSecurityActivities = CtxAppChooser.getManagedPackages();
        String pkgName = null;
        Intent tempIntent = new Intent(i);
        String contextPackageName = ctx.getPackageName();
        for (ResolveInfo act : activities) {
            pkgName = null;
            boolean exported = false;
            if (act.activityInfo != null) {
                pkgName = act.activityInfo.packageName;
                exported = act.activityInfo.exported;
            } else if (act.providerInfo != null) {
                pkgName = act.providerInfo.packageName;
                exported = act.providerInfo.exported;
            } else if (act.serviceInfo != null) {
                pkgName = act.serviceInfo.packageName;
                exported = act.serviceInfo.exported;
            }
            if (pkgName == null)
                continue;
            tempIntent.setPackage(pkgName);
            if (!exported) {
                if (pkgName.equals(contextPackageName))
                    allowedActivities.add(act);
                continue;
            }

            if (((inSecurityActivities != null) && (inSecurityActivities.contains(pkgName))) || CtxAppChooser.isExcludedIntent(ctx, tempIntent)
                    || CtxAppChooser.isResolverActivity(act)) {
                allowedActivities.add(act);
            }
        }

        return allowedActivities;
    }

    /**
     * Relies on getManagedPackages and its ten-second cache; when that list is empty, every
     * package gives false.
     */
    public static boolean isInSecurityGroup(String packageName) {
        List<String> managedPackages = getManagedPackages();
        boolean isInSameGroup = managedPackages.contains(packageName);
        Logging.getPlugin().Debug(TAG, "Is " + packageName + " in same security group? " + isInSameGroup);
        return isInSameGroup;
    }

    /**
     * A UID can be shared by several packages, and it is allowed when any of them passes
     * isAllowedPackage; a UID with no known packages is not allowed.
     */
    public static boolean isUidAllowed(Context context, int unameUid) {
        String[] packagesForUid = context.getPackageManager().getPackagesForUid(unameUid);
        if (packagesForUid != null) {
            for (String packageName : packagesForUid) {
                if (isAllowedPackage(context, packageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * The signature check runs only after the package name matches, so other package names never
     * trigger it.
     */
    public static boolean isAllowedPackage(Context context, String packageName) {
        // The provider, or the Intune company portal with valid signatures
        if (packageName.equals(MDXDiscovery.getProvider()) ||
                ((packageName.equals("com.microsoft.windowsintune.companyportal")) && IntuneUtils.checkSignatures(context))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flag handling as applyPolicyToIntent, applied on the inbound policy path.
     */
    public static Intent resolveInbound(Context context, Intent oldIntent, InboundDocumentPolicyValue policy) {
        Intent newIntent = applyInboundPolicy(context, oldIntent, policy);
        if (newIntent != null) {
            newIntent.setFlags(oldIntent.getFlags());
        }
        return newIntent;
    }

    /**
     * UNRESTRICTED and unknown values give an empty list. applyInboundPolicy never passes
     * UNRESTRICTED, and the MATCH_ALL retry in checkInboundResults uses this same switch.
     */
    private static List<ResolveInfo> filterInboundByPolicy(Context context, InboundDocumentPolicyValue policy, List<ResolveInfo> list, Intent intent) {
        List<ResolveInfo> filteredList;
        switch (policy) {
            case RESTRICTED:
                filteredList = CtxAppChooser.filterRestrictedApps(context, list, intent);
                break;
            case BLOCKED:
                filteredList = CtxAppChooser.filterInboundApps(context, list, intent);
                break;
            default:
                filteredList = new ArrayList<ResolveInfo>();
                break;
        }
        return filteredList;
    }

    /**
     * Same mapping as getOpenInPolicy, read from the InboundDocumentExchange key;
     * shouldRemoveExtras and routeInbound both depend on it.
     */
    public static InboundDocumentPolicyValue getInboundPolicy() {
        String openInPolicy = PolicyManager.getPolicy("InboundDocumentExchange");
        if (Agent.isManagedByIntune() || "Unrestricted".equalsIgnoreCase(openInPolicy)) {
            return InboundDocumentPolicyValue.UNRESTRICTED;
        } else if ("SecurityGroup".equalsIgnoreCase(openInPolicy)) {
            return InboundDocumentPolicyValue.RESTRICTED;
        } else {
            return InboundDocumentPolicyValue.BLOCKED;
        }
    }

    /**
     * Mirrors applyOpenInPolicy for the inbound policy; the result is null when no allowed app
     * handles the intent.
     */
    private static Intent routeInbound(Intent mdxIntent, Context context) {
        switch (getInboundPolicy()) {
            case RESTRICTED:
                IntentInspector.log(Log.ERROR, "Inbound restricted", mdxIntent);
                mdxIntent = resolveInbound(context, mdxIntent, InboundDocumentPolicyValue.RESTRICTED);
                break;
            case UNRESTRICTED:
                IntentInspector.log(Log.ERROR, "Inbound unrestricted", mdxIntent);
                break;
            default:
                IntentInspector.log(Log.ERROR, "Inbound blocked", mdxIntent);
                mdxIntent = resolveInbound(context, mdxIntent, InboundDocumentPolicyValue.BLOCKED);
                break;
        }
        return mdxIntent;
    }

    /**
     * Checks camera, then sound recording, then SMS, and only the first category matching the
     * intent is tested against its policy. When that policy is on, it returns null and adds the
     * feature name to blockedFeatures if a list was given. Otherwise it returns the same instance,
     * which callers detect by identity. Example: IMAGE_CAPTURE with Camera on returns null and
     * adds Camera.
     */
    public static Intent blockRestrictedIntent(Intent oldMdxIntent, List<String> blockedFeatures) {
        Intent mdxIntent = oldMdxIntent;
        String action = oldMdxIntent.getAction();
        if (isCameraAction(action)) {
            if (PolicyManager.getBooleanPolicy("Camera", false, false)) {
                IntentInspector.log(Log.DEBUG, "Blocking Image capture intent", oldMdxIntent);
                mdxIntent = null;
                if (blockedFeatures != null) {
                    blockedFeatures.add("Camera");
                }

            }
        } else if (isRecordSoundAction(action)) {
            if (PolicyManager.getBooleanPolicy("Microphone", false, false)) {
                IntentInspector.log(Log.DEBUG, "Blocking Audio recording intent", oldMdxIntent);
                mdxIntent = null;
                if (blockedFeatures != null) {
                    blockedFeatures.add("Microphone");
                }
            }
        } else if (isSmsIntent(oldMdxIntent)) {
            if (PolicyManager.getBooleanPolicy("Sms", false, false)) {
                IntentInspector.log(Log.DEBUG, "Blocking SMS intent", oldMdxIntent);
                mdxIntent = null;
                if (blockedFeatures != null) {
                    blockedFeatures.add("Sms");
                }
            }
        }

        return mdxIntent;
    }

    /**
     * Mutates intent in place. When shouldRemoveExtras says so, the listed extras are removed,
     * data and type are overwritten and a DocumentExchange notice is shown. The MDX-PackageName
     * tag is removed from any non-null intent, so the receiving code does not see it.
     */
    public static void removeUnsafeExtras(Activity activity, Intent intent) {
        // Only these keys are removed; any other extras stay on the intent.
        String[] extras = { Intent.EXTRA_STREAM, Intent.EXTRA_TEXT, Intent.EXTRA_HTML_TEXT, "ishtml" };

        Logging.getPlugin().Info(TAG, "Intent:" + intent);

        if (intent != null) {
            if (shouldRemoveExtras(activity, intent)) {
                Logging.getPlugin().Info(TAG, "Removing extras from the intent");

                for (String extra : extras) {
                    if (intent.hasExtra(extra)) {
                        intent.removeExtra(extra);
                        Logging.getPlugin().Info(TAG, "Removed extra from intent: " + extra);
                    }
                }

                // also clear the data and type
                intent.setDataAndType(Uri.parse(""), "");
                Logging.getPlugin().Info(TAG, "Removed data and type from the intent: " + intent);

                IntentNotifier.notifyPolicy("DocumentExchange");
            }

            if (intent.hasExtra("MDX-PackageName")) {
                intent.removeExtra("MDX-PackageName");
                Logging.getPlugin().Info(TAG, "Removed extra from intent: MDX-PackageName");
            }
        }
    }

    /**
     * Activity.getReferrer prefers the EXTRA_REFERRER and EXTRA_REFERRER_NAME extras, which a
     * sender can set itself, over the referrer the system recorded. Installing a copy without
     * those extras makes it return the system value, and the finally block puts the original
     * intent back even if getReferrer throws.
     */
    @TargetApi(22)
    private static String getReferrerPackage(Activity activity) {
        // returns the system-supplied referrer string, or null if there is none
        Intent original = activity.getIntent();
        if (original != null) {
            Intent stripped = new Intent(original);
            stripped.removeExtra(Intent.EXTRA_REFERRER);
            stripped.removeExtra(Intent.EXTRA_REFERRER_NAME);
            activity.setIntent(stripped);
        }
        Uri referrer;
        try {
            referrer = activity.getReferrer();
        } finally {
            if (original != null) {
                activity.setIntent(original);
            }
        }
        // Returns the whole URI string, not a package name; shouldRemoveExtras parses it and keeps
        // only the host.
        return referrer != null ? referrer.toString() : null;
    }

}
