package com.pelvaro.sdk.apputils.api;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import androidx.annotation.VisibleForTesting;

import citrix.android.content.ContentResolver;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * App utility methods.  It has been made a singleton to facilitate testing.
 */
public class AppUtils
{
    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger("AppUtils");

    /**
     * Application context, set on demand by initialize().
     */
    private static Context appContext;

    /**
     * Keep track of if the app provides shared Secure Storage.
     *
     * This var is set by checkProviders(), called from verifyPackageProviders(). That method
     * parses the manifest, so it should only be called once per process lifetime.
     */
    private static boolean providesSharedStorage;

    /**
     * Keep track of if this app is a Citrix app.
     */
    private static boolean isCitrixProduct;

    /**
     * Last determined CWA status.
     */
    private CwaStatus cwaStatus = CwaStatus.NOT_FOUND;
    private static boolean wrappedChecked = false;
    private static boolean wrapped = false;
    private final Object cwaLock = new Object();
    private final Object prefsLock = new Object();

    /**
     * Singleton instance.
     */
    private static AppUtils instance = new AppUtils();

    /**
     * Accessor for singleton.
     *
     * @return instance of AppUtils
     */
    public static synchronized AppUtils getInstance()
    {
        return instance;
    }

    /**
     * This method is meant for unit tests to do mocking of methods.  i.e. do not call outside
     * of a test context.
     *
     * @param other The instance unit tests can use.
     * @return The original instance.
     */
    public static synchronized AppUtils setInstance(final AppUtils other)
    {
        AppUtils orig = instance;
        instance = other;
        logger.setTag("TEST-" + logger.getTag());
        return orig;
    }

    /**
     * Key material, created on demand by initKeyMaterial().
     */
    private static byte[] keyMaterial;

    /**
     * Determine the CWA status from the package name returned by the shared provider.
     *
     * @param context Android context.
     * @param cursor  Cursor from the shared provider query, may be null.
     * @return CwaStatus
     */
    private static AppUtils.CwaStatus determineCwaStatus(final Context context, final Cursor cursor) {
        AppUtils.CwaStatus newStatus = AppUtils.CwaStatus.NOT_FOUND;

        if (cursor != null && cursor.moveToFirst())
        {
            String cwaPkg = cursor.getString(0);

            if (cwaPkg == null || SignatureUtils.verifySignatureMatches(context, cwaPkg,
                                                                        0) == false)
            {
                newStatus = AppUtils.CwaStatus.NOT_FOUND;
            }
            else if (cwaPkg.equals(citrix.android.content.Context.getPackageName(context)))
            {
                newStatus = AppUtils.CwaStatus.THIS_APP;
            }
            else
            {
                newStatus = AppUtils.CwaStatus.FOUND;
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }
        return newStatus;
    }

    /**
     * Build the key material from the device GUID, the package name and the
     * sum of the package signature hashes.
     */
    private static void initKeyMaterial(Context context)
    {
        String did = getOrCreateDeviceGuid(context);
        String pkgName = citrix.android.content.Context.getPackageName(context);
        Signature[] sigsPkg = SignatureUtils.getSignaturesForPackage(context, pkgName);
        int sigsHash = 0;

        if (sigsPkg != null)
        {
            for (Signature sigOne : sigsPkg)
            {
                sigsHash += Objects.hash(sigOne);
            }
        }

        try(ByteArrayOutputStream buf = new ByteArrayOutputStream())
        {
            buf.write(did.getBytes());
            buf.write(citrix.android.content.Context.getPackageName(context).getBytes());
            buf.write(String.valueOf(sigsHash).getBytes());

            keyMaterial = buf.toByteArray();
        }
        catch (IOException | NullPointerException e)
        {
            logger.critical("IOException creating keyMaterial", e);
        }
    }

    private static void checkProviders(final Context context, final String pkg,
                                       final PackageInfo packageInfo)
    {
        String localSecureStorage = pkg + ".SecureStorageProvider";
        String sharedSecureStorage = getSharedSecureStorageProviderAuthority(context);

        for (final ProviderInfo providerInfo : packageInfo.providers)
        {
            if (localSecureStorage.equals(providerInfo.authority))
            {
                logger.info(pkg + " has local SecureStorage");
                break;
            }
            else if (sharedSecureStorage.equals(providerInfo.authority))
            {
                if (providerInfo.exported)
                {
                    logger.info(pkg + " is providing shared SecureStorage (is" +
                                (isCitrixProduct ? " " : " not ") +
                                " a Citrix product)");
                    providesSharedStorage = true;
                }
                else
                {
                    logger.critical(pkg + " has shared SecureStorage authority, but is not exported!");
                }
                break;
            }
        }
    }

    /**
     * Iterate through the providers of this app and check for local or shared
     * SecureStorage, logging whether this app is a Citrix product.
     */
    private static synchronized void verifyPackageProviders(final Context context, final String pkg,
                                                            final PackageManager pm)
            throws PackageManager.NameNotFoundException
    {
        isCitrixProduct = SignatureUtils.verifySignatureMatches(appContext, pkg, 0);
        PackageInfo packageInfo = citrix.android.content.pm.PackageManager.getPackageInfo(pm,
                                                      pkg,
                                                      PackageManager.GET_PROVIDERS);

        if (packageInfo != null && packageInfo.providers != null)
        {
            checkProviders(context, pkg, packageInfo);
        }
        else
        {
            logger.critical("This app does not have any providers?");
        }

    }

    private static boolean isResourceSignatureValid(final Context context,
                                                    final String pkgName,
                                                    final Resource appResource)
    {
        final int cIndex = SignatureUtils.getSignatureHashFromResource(appResource);

        boolean result = false;

        if (cIndex != -1)
        {
            result = SignatureUtils.verifySignatureMatches(context, pkgName, cIndex);
        }
        else
        {
            logger.error("Failed to get resource public key hash");
        }

        return result;
    }

    /**
     * This is initialized on demand when appContext is null.
     *
     * @param context An Android context.
     */
    @VisibleForTesting
    protected static void initialize(Context context)
    {
        if (!(context instanceof Application))
        {
            context = citrix.android.content.Context.getApplicationContext(context);
        }
        appContext = context;

        String pkg = citrix.android.content.Context.getPackageName(context);

        if (pkg != null)
        {
            PackageManager pm = citrix.android.content.Context.getPackageManager(citrix.android.content.Context.getApplicationContext(
                    context));

            if (pm != null)
            {
                try
                {
                    verifyPackageProviders(context, pkg, pm);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    logger.critical("Failed to initialize for " +
                                    citrix
                                            .android
                                            .content
                                            .Context
                                            .getPackageName(context),
                                    e);
                }
            }
            else
            {
                logger.critical("Context did not return a PackageManager, is this a UnitTest?");
            }
        }
    }

    /**
     * Calls Binder.getCallingUid() and then gets the name for the uid
     * using the passed in context's PackageManager.
     *
     * @param context
     * @return Result of name lookup for uid or null on error.
     */
    public static String getCallingPackage(final Context context)
    {
        return getInstance()._getCallingPackage(context);
    }

    /**
     * Get or generate a device GUID, stored in shared preferences.
     *
     * @param context Android context.
     * @return Device GUID
     */
    public static String getOrCreateDeviceGuid(Context context)
    {
        return getInstance()._getOrCreateDeviceGuid(context);
    }

    /**
     * @param context Application context for verifications.
     * @return A key to use for encrypting/decrypting tokens.
     */
    public static byte[] getKeyMaterial(Context context)
    {
        return getInstance()._getKeyMaterial(context);
    }

    public static String getSHAuthActivityClassName()
    {
        return getInstance()._getSHAuthActivityClassName();
    }

    public static String getSHPackageName()
    {
        return getInstance()._getSHPackageName();
    }

    public static String getSHMAMProviderAuthority()
    {
        return getInstance()._getSHMAMProviderAuthority();
    }

    public static String getSHMDXProviderAuthority()
    {
        return getInstance()._getSHMDXProviderAuthority();
    }

    /**
     * Determine the authority used by whatever SecureStorageProvider (local or shared)
     * this app is providing.
     *
     * @param context Normal context.
     * @return SecureStorageProvider authority string.
     */
    public static String getThisSecureStorageProviderAuthority(final Context context)
    {
        return getInstance()._getThisSecureStorageProviderAuthority(context);
    }

    /**
     * Returns the authority of the shared SecureStorageProvider.
     *
     * @param context Normal context.
     * @return The authority string.
     */
    public static String getSharedSecureStorageProviderAuthority(final Context context)
    {
        return getInstance()._getSharedSecureStorageProviderAuthority(context);
    }

    /**
     * Determine if this app is in the foreground.
     *
     * @return boolean true if in foreground, false if backgrounded.
     */
    public static boolean isAppInForeground()
    {
        return getInstance()._isAppInForeground();
    }

    /**
     * Determine if this app is being run under the CWA. This is determined by looking for an
     * application on the device that holds the shared SecureStorageProvider and determining if
     * that is the package name of this app.
     *
     * @param context Standard Android context.
     * @return if this application is being run under the CWA.
     */
    public static boolean isThisAppCWA(Context context)
    {
        return (getInstance()._checkIfCWAIsInstalled(context) == AppUtils.CwaStatus.THIS_APP);
    }

    /**
     * This just checks if the apk appears to be installed.
     *
     * @param context Android context.
     * @return boolean
     */
    public static boolean isCWAAvailable(Context context)
    {
        return (getInstance()._checkIfCWAIsInstalled(context) != AppUtils.CwaStatus.NOT_FOUND);
    }

    /**
     * Determine if an application is a published MDX app by matching the
     * package name and verifying key hashes.
     *
     * @param context A context to determine the package name
     * @param pkgName Package name of the app in question.
     * @param appResources A list of resources, the source of certificates to validate against.
     * @return boolean - true if affirmative.  false otherwise.  Not determinate.
     */
    public static boolean isPublishedApp(final Context context,
                                         final String pkgName,
                                         final List<Resource> appResources)
    {
        return getInstance()._isPublishedApp(context, pkgName, appResources);
    }

    /**
     * Determine if the Storefront app (com.zenprise) is installed with a known signature.
     *
     * @param context Any Context (Application or Activity).
     * @return boolean
     */
    public static boolean isSHInstalled(final Context context)
    {
        return getInstance()._isSHInstalled(context);
    }

    /**
     * Check if this app is wrapped, i.e. the managed application class can be loaded.
     *
     * @param context Android Context
     * @return true if wrapped
     */
    public static boolean isWrapped(Context context) {
        return getInstance()._isWrapped(context);
    }

    public String _getCallingPackage(final Context context)
    {
        PackageManager  pm = null;
        int uid = Binder.getCallingUid();
        pm = citrix.android.content.Context.getPackageManager(context);
        return citrix.android.content.pm.PackageManager.getNameForUid(pm, uid);
    }

    public String _getOrCreateDeviceGuid(Context context)
    {
        String guid = "DeviceGuidForNoSharedPrefs";

        synchronized (prefsLock)
        {
            SharedPreferences shPrefs = citrix.android.content.Context.getSharedPreferences(context,
                                                                                            "com.pelvaro.sdk.deviceguid",
                                                                                            Context.MODE_PRIVATE);

            if (shPrefs != null)
            {
                guid = shPrefs.getString("deviceGuid", null);

                if (guid == null)
                {
                    guid = UUID.randomUUID().toString();
                    // The GUID feeds the key material, so it is not logged
                    logger.warning("Generated new Device GUID");

                    // Save deviceId in shared preferences
                    SharedPreferences.Editor prefsEditor = shPrefs.edit();

                    if (prefsEditor != null)
                    {
                        prefsEditor.putString("deviceGuid", guid);
                        prefsEditor.apply();
                    }
                }
            }
        }


        return guid;
    }

    public byte[] _getKeyMaterial(Context context)
    {
        synchronized (prefsLock) {
            if (keyMaterial == null) {
                initKeyMaterial(context);
            }
        }
        return keyMaterial;
    }

    public String _getSHAuthActivityClassName()
    {
        return "com.pelvaro.work.MAM.AuthenticateToStore";
    }

    public String _getSHPackageName()
    {
        return "com.zenprise";
    }

    public String _getSHMAMProviderAuthority()
    {
        return "com.pelvaro.work.MAMProvider";
    }

    public String _getSHMDXProviderAuthority()
    {
        return "com.pelvaro.work.MDXProvider";
    }

    public String _getThisSecureStorageProviderAuthority(final Context context)
    {
        synchronized (cwaLock)
        {
            if (appContext == null)
            {
                initialize(context);
            }
        }

        if (providesSharedStorage == true)
        {
            return "com.pelvaro.sdk.shared.SecureStorageProvider";
        }
        else
        {
            return citrix.android.content.Context.getPackageName(context) + ".SecureStorageProvider";
        }
    }

    public String _getSharedSecureStorageProviderAuthority(final Context context)
    {
        return "com.pelvaro.sdk.shared.SecureStorageProvider";
    }

    public boolean _isAppInForeground()
    {
        ActivityManager.RunningAppProcessInfo foregroundProc = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(foregroundProc);
        return foregroundProc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * This method is used by isThisAppCWA and isCWAAvailable.  It queries the shared
     * SecureStorageProvider for the package name of the CWA.
     *
     * @param context Android context.
     * @return a CwaStatus enum
     */
    public AppUtils.CwaStatus _checkIfCWAIsInstalled(final Context context)
    {
        synchronized (cwaLock) {
            if (cwaStatus != AppUtils.CwaStatus.THIS_APP) {
                Uri cwaPkgUri = new Uri.Builder().scheme("content")
                        .authority(getSharedSecureStorageProviderAuthority(context))
                        .path("pn")
                        .build();
                Cursor providerCursor = ContentResolver.query(
                        citrix.android.content.Context.getContentResolver(context), cwaPkgUri, null, null,
                        null, null);

                cwaStatus = determineCwaStatus(context, providerCursor);
            }
        }
        return cwaStatus;
    }

    public boolean _isPublishedApp(final Context context,
                                   final String pkgName,
                                   final List<Resource> appResources)
    {
        boolean found = false;

        if (appResources != null)
        {
            for (Resource r : appResources)
            {
                if (pkgName.equals(r.properties.get("MamBundleID")))
                {
                    found = isResourceSignatureValid(context, pkgName, r);

                    if (found)
                    {
                        logger.debug1("Found matching published app = " + pkgName + ", r.id="
                                      + r.properties.get("MamAppID"));
                        break;
                    }
                    else
                    {
                        logger.warning("Published app matched pkgname (" + pkgName +
                                        "), but failed cert check, r.id=" +
                                        r.properties.get("MamAppID"));
                    }
                }
            }
        }

        return found;
    }

    public boolean _isSHInstalled(final Context context)
    {
        return SignatureUtils.verifySignatureMatches(context, "com.zenprise", 0);
    }

    public boolean _isWrapped(Context context)
    {
        synchronized (cwaLock) {
            if (wrappedChecked == false) {
                try {
                    ClassLoader classLoader = citrix.android.content.Context.getClassLoader(context);
                    classLoader.loadClass("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");
                    wrapped = true;
                } catch (Exception e) {
                    wrapped = false;
                }

                wrappedChecked = true;
            }
        }
        return wrapped;
    }

    /**
     * Status of the CWA lookup.
     */
    public enum CwaStatus
    {
        NOT_FOUND, FOUND, THIS_APP;
    }
}
