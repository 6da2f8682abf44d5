/*
 * Static facade that answers a fixed set of app-management calls by delegating to one shared
 * MamSdk instance, a dictionary store, the ConfigAPI policy store and CryptoAPI. Most public
 * methods first call ensureSdkInitialized. That method creates the shared mamSdk only when it gets
 * a non-null Context, so calls that pass null work only after an earlier call or setMamSdk has
 * supplied an instance. Many methods branch on the MAM client type: a Secure Hub client gets
 * SecureHubMamClient queries, and other types get a locally built MatrixCursor with default
 * columns, a log entry or a false result. Listeners register a Messenger per policy name with
 * setPolicyChangeMessenger, and translatePolicyEvent later fans incoming policy events out to
 * those messengers.
 */
package com.pelvaro.sdk.appcore.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifyInfo;
import com.pelvaro.sdk.appcore.implementation.SecureStorageDictionary;
import com.pelvaro.sdk.appcore.model.MamState.MAMClientType;
import com.pelvaro.sdk.appcore.provider.SecureHubMamClient;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MdxWorx {

    private static final Logger log = Logger.getLogger("MdxWorx");

    /**
     * Column names for the MatrixCursors built here when the client is not Secure Hub;
     * COLUMN_PINNING_REQUIRED is also looked up in the cursor that Secure Hub returns.
     */
    public static final String COLUMN_ACCOUNT_TYPE = "AccountType";
    public static final String COLUMN_VAULT_STATUS = "VaultStatus";
    public static final String COLUMN_ACCOUNT_AUTH_TYPE = "AccountAuthType";
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_KEY = "pinnedPublicKey";
    public static final String COLUMN_POLICIES_XML = "PoliciesXML";
    public static final String COLUMN_PINNING_REQUIRED = "pinningRequired";

    /**
     * Account type specifies the type of connection used to interact with the deployment.
     */
    public static final String ACCOUNT_TYPE_MDX = "MDX";

    /**
     * Account authentication type specifies a user-readable String that describes the authentication
     * type in more detail.
     */
    public static final String TYPE_UNKNOWN = "Unknown";

    /**
     * Shared SDK instance, null until ensureSdkInitialized receives a Context or setMamSdk injects
     * one. isSBEnabled and isXMMDMOnly read it directly and never trigger initialization.
     */
    private static MamSdk mamSdk;
    /**
     * Filled by the first successful reflective lookup in isHostnameTunneled. If that lookup
     * fails, the field stays null and the lookup is tried again on the next call.
     */
    private static Method willHostnameTunnelMethod;

    /**
     * Policy names that setPolicy refuses to overwrite; a match makes it throw before anything is
     * written.
     */
    private static final Set<String> securePolicyNames = new HashSet<>(Arrays.asList(
            "MvpnNetworkAccess",
            "MamSdkMvpnNetworkAccess",
            "NetworkAccess",
            "MaxOfflinePeriod"));

    /**
     * Serializes the dictionary store calls made by edit, read, save and start or stop notify.
     */
    private static final Object dictionaryLock = new Object();
    private static IMdxDictionary dictionary = new SecureStorageDictionary();
    /**
     * Maps a policy name to its registered messengers. Every access is synchronized on this map.
     * Nothing in this class removes an entry, so a messenger registered twice for the same name
     * gets each notification twice.
     */
    private static final Map<String, List<Messenger>> policyMessengers = new HashMap<>();

    private static String staTicket;

    public static boolean setPolicyChangeMessenger(String policyName, Messenger policyMessenger) {
        boolean rv = false;

        // Registration is skipped and false is returned for a null messenger or a null or empty
        // name; "" therefore never becomes a key.
        if (policyMessenger != null && policyName != null && policyName.length() > 0) {
            synchronized (policyMessengers) {
                List<Messenger> messengers = policyMessengers.get(policyName);
                if (messengers == null) {
                    messengers = new ArrayList<>();
                }
                messengers.add(policyMessenger);
                // The put is needed for a newly created list; for an existing list it stores the
                // same reference again.
                policyMessengers.put(policyName, messengers);
                rv = true;
            }
        }

        log.exit("setPolicyChangeMessenger", policyName, rv);
        return rv;
    }

    /**
     * Only a Secure Hub client gets a delegated answer. Other client types log and return false,
     * and so does a failed initialization.
     */
    public static boolean clearCertCache(Context context, boolean isCAESEnabled, boolean checkClientChain) {
        log.exit("clearCertCache");
        if (ensureSdkInitialized(context)) {
            MAMClientType clientType = mamSdk.getMamClientType();
            if (clientType == MAMClientType.SECURE_HUB) {
                return SecureHubMamClient.isRestricted(context, isCAESEnabled, checkClientChain);
            } else {
                log.critical("API " + "'clearCertCache' is not supported by " + clientType);
            }
        }

        return false;
    }

    /**
     * Returns SecureHubMamClient.isAvailable for a Secure Hub client and false for any other type
     * or when no SDK instance exists.
     */
    public static boolean createWorxHomeLogonNotification(Context context) {
        log.enter("createWorxHomeLogonNotification: context is " + ((context == null) ? "null" : "not null"));
        boolean rv = false;
        if (ensureSdkInitialized(context)) {
            MAMClientType clientType = mamSdk.getMamClientType();
            if (clientType == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.isAvailable(context);
            }
        }
        return rv;
    }

    public static boolean deleteDictionary(Context context, String dictionaryName) {
        log.enter("deleteDictionary", dictionaryName);
        boolean rv = false;
        if (ensureSdkInitialized(context)) {
            rv = dictionary.deleteDictionary(context, dictionaryName);
        }
        log.exit("deleteDictionary", dictionaryName, rv);
        return rv;
    }

    /**
     * The parameter named dictionary hides the static field, which is why the store is reached as
     * MdxWorx.dictionary.
     */
    public static boolean editDictionary(Context context, Object dictionary) {
        log.enter("editDictionary");

        boolean rv = false;

        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                rv = MdxWorx.dictionary.editDictionary(context, dictionary);
            }
        }

        log.exit("editDictionary", rv);
        return rv;
    }

    //disabled
    public static boolean editDictionary(Context context, String dictionaryName, Bundle dictionary) {
        return false;
    }

    public static int edpCheckCompliance(Context context) {
        return 0;
    }

    public static List<File> edpGetMigrationFileList(Context context) {
        return null;
    }

    public static int edpGetMigrationStatus() {
        return 0;
    }

    public static boolean edpMigrateFile(File src) {
        return false;
    }

    public static void edpSetMigrationStatus(int status, int flags) {
    }

    /**
     * Fills the caller's buffer in place through CryptoAPI. The null Context means this works only
     * once an SDK instance already exists; otherwise it returns false without touching the buffer.
     */
    public static boolean fillWithRandom(byte[] buffer) {
        boolean rv = false;

        if (!ensureSdkInitialized(null)) {
            return rv;
        }

        try {
            // CryptoAPI is looked up on every call using the application context, not a cached
            // instance.
            CryptoAPI crypto = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO);
            rv = crypto.fillWithRandom(buffer);
        } catch (CryptoException e) {
            log.critical("Failed to get random bytes", e);
        }

        log.exit("fillWithRandom", rv);
        return rv;
    }

    /**
     * Returns null when initialization fails. For Secure Hub, the cursor comes from
     * SecureHubMamClient, and accountType is set only for the exit log.
     */
    public static Cursor getAccountInfo(Context context) {
        String accountType = TYPE_UNKNOWN;
        Cursor rv = null;

        if (ensureSdkInitialized(context)) {
            MAMClientType clientType = mamSdk.getMamClientType();
            MatrixCursor cursor;

            if (clientType == MAMClientType.SECURE_HUB) {
                accountType = ACCOUNT_TYPE_MDX;
                log.enter("getAccountInfo");
                rv = SecureHubMamClient.queryAccountInfo(context);
            } else {
                // Builds a single-row cursor. An INTUNE client yields ("MDX", "Unknown"); an
                // UNKNOWN client yields ("Unknown", "Unknown").
                cursor = new MatrixCursor(new String[]{COLUMN_ACCOUNT_TYPE, COLUMN_ACCOUNT_AUTH_TYPE});
                if (clientType != MAMClientType.UNKNOWN) {
                    accountType = ACCOUNT_TYPE_MDX;
                }
                cursor.addRow(new Object[]{accountType, TYPE_UNKNOWN});
                rv = cursor;
            }
        }

        log.exit("getAccountInfo", accountType);
        return rv;
    }

    //disabled
    public static boolean getClientCertForeground(Activity activity, int requestcode) {
        log.exit("getClientCertForeground");
        ensureSdkInitialized(activity);
        return false;
    }

    public static String getClientPropertyValueForKey(String key) {
        String value = null;
        if (ensureSdkInitialized(null)) {
            // The cast assumes the property value is a String; any other value type raises
            // ClassCastException. The result is null when no SDK instance exists.
            value = (String) mamSdk.getClientProperties().get(key);
        }
        log.exit("getClientPropertyValueForKey", key, value);
        return value;
    }

    //disabled
    public static Cursor getEncryptionKey(Context context) {
        if (ensureSdkInitialized(context)) {
            log.critical("API 'getEncryptionKey' is not supported by " + mamSdk.getMamClientType());
        }
        return null;
    }

    public static HashMap<String, String> getFeatureFlags(Context context) {
        log.exit("getFeatureFlags, return = null");
        ensureSdkInitialized(context);
        return null;
    }

    /**
     * Reads the customer id straight from DeviceIdentifyInfo without initializing the SDK.
     */
    public static String getGeneratedCustomerId() {
        String rv = DeviceIdentifyInfo.getCustomerId();
        log.exit("getGeneratedCustomerId", rv);
        return rv;
    }

    public static String getGeneratedDeviceId(Context context) {
        String rv = null;
        // The initialization result is ignored, so DeviceIdentifyInfo is queried even when no SDK
        // instance could be created.
        ensureSdkInitialized(context);
        rv = DeviceIdentifyInfo.getDeviceId(context);
        log.exit("getGeneratedDeviceId", rv);
        return rv;
    }

    /**
     * For a client that is not Secure Hub, returns a cursor with a PoliciesXML column and no rows.
     * It returns null only when initialization fails.
     */
    public static Cursor getMDMPoliciesXML(Context context) {
        Cursor rv = null;

        if (ensureSdkInitialized(context)) {
            if (mamSdk.getMamClientType() == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.queryMdmPoliciesXml(context);
            } else {
                log.critical("API 'getMDMPoliciesXML' is not supported by " + mamSdk.getMamClientType());
                rv = new MatrixCursor(new String[]{COLUMN_POLICIES_XML});
            }
        }

        log.exit("getMDMPoliciesXML", rv);
        return rv;
    }

    /**
     * Maps the client type to an integer: SECURE_HUB gives 2, INTUNE 3, MAM_SERVICES 4, and any
     * other type 0. A missing SDK instance also gives 0.
     */
    public static int getManagingAgent() {
        int agent = 0;

        if (!ensureSdkInitialized(null)) {
            return agent;
        }

        MAMClientType mamClientType = mamSdk.getMamClientType();
        switch (mamClientType) {
            case SECURE_HUB:
                agent = 2;
                break;
            case INTUNE:
                agent = 3;
                break;
            case MAM_SERVICES:
                agent = 4;
                break;
            default:
                agent = 0;
        }

        log.exit("getManagingAgent", agent);
        return agent;
    }

    /**
     * Secure Hub answers for the given hostname. Other clients get an empty cursor with
     * pinnedPublicKey and host columns.
     */
    public static Cursor getPinnedPublicKeys(Context context, String hostname) {
        log.enter("getPinnedPublicKeys");
        Cursor rv = null;

        if (ensureSdkInitialized(context)) {
            if (mamSdk.getMamClientType() == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.queryPinnedPublicKeys(context, hostname);
            } else {
                log.critical("API 'getPinnedPublicKeys' is not supported by " + mamSdk.getMamClientType());
                rv = new MatrixCursor(new String[]{COLUMN_KEY, COLUMN_HOST});
            }
        }

        log.exit("getPinnedPublicKeys", rv);
        return rv;
    }

    /**
     * Returns null when no SDK instance exists, instead of an empty map.
     */
    public static HashMap<String, String> getPoliciesHashMap() {
        if (!ensureSdkInitialized(null)) {
            return null;
        }
        HashMap<String, String> rv = mamSdk.getPolicies().getPoliciesHashMap();
        log.exit("getPoliciesHashMap", rv);
        return rv;
    }

    public static String getPoliciesXML() {
        log.enter("getPoliciesXML");
        String rv = null;

        if (!ensureSdkInitialized(null)) {
            return null;
        }
        // Policies are read from ConfigAPI, not from mamSdk. Bytes are decoded with the platform
        // default charset, and a null or zero-length XML array yields null.
        Policies policies = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext());
        byte[] bxml = policies.getPoliciesXml();
        if (bxml != null && bxml.length > 0) {
            rv = new String(bxml);
        }

        log.exit("getPoliciesXML", rv);
        return rv;
    }

    public static String getPolicyValue(Context context, String policyName) {
        log.enter("getPolicyValue", policyName);
        String rv = null;
        // The initialization result is ignored. The ConfigAPI lookup runs regardless, and null
        // Policies yields a null value.
        ensureSdkInitialized(context);
        Policies p = ConfigAPI.getInstance().getPolicies(context);
        if (p != null) {
            rv = p.getPolicyValue(policyName);
        }
        log.exit("getPolicyValue", policyName, rv);
        return rv;
    }

    /**
     * Blocks the calling thread until the refreshSTATicket callback reports, then returns the
     * ticket from that callback, or null on failure. If the callback were delivered on the calling
     * thread after block began, block would never return.
     */
    public static String getStaTicketBackground(Context context) {
        log.enter("getStaTicketBackground");
        String staTicket = null;

        if (ensureSdkInitialized(context)) {
            /* Refresh sta ticket using mamSdk.refreshSTATicket() */

            final ConditionVariable condition = new ConditionVariable();
            // An anonymous callback can only capture effectively final locals, so it writes the
            // ticket into this one-element array.
            final String[] ticketHolder = new String[1];
            mamSdk.refreshSTATicket(context, null, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults results) {
                    log.error("Refresh STA Ticket Failed!");
                    ticketHolder[0] = null;
                    condition.open();
                }

                @Override
                public void onSuccess(MamSdkResults results) {
                    log.info("Refresh STA Ticket Successful!");
                    ticketHolder[0] = results.staTicket;
                    condition.open();
                }
            });
            // ConditionVariable stays open once opened, so a callback that runs before this line
            // still lets block return at once.
            condition.block();


            // The ticket travels through a holder local to this call, so overlapping calls do not
            // share one slot.
            staTicket = ticketHolder[0];

            /* Get the STA ticket using mamSdk.getSTATicket() */

            String ticket = mamSdk.getSTATicket();
            // Only whether getSTATicket's value is empty is logged. The value returned comes from
            // the refresh callback, not from this call.
            log.info("STA ticket:" + (TextUtils.isEmpty(ticket) ? "null" : "..."));
        }
        log.exit("getStaTicketBackground");
        return staTicket;
    }

    public static boolean getStaTicketForeground(Activity activity, int requestCode) {
        log.enter("getStaTicketForeground");
        boolean rv = false;
        if (ensureSdkInitialized(activity)) {
            // The result is delivered later to the activity under requestCode; the boolean only
            // reports whether the launch was started.
            rv = mamSdk.startSTATicketActivityForResult(activity, requestCode);
        }
        log.exit("getStaTicketForeground");
        return rv;
    }

    public static String getUserName(Context context) {
        String rv = null;
        if (ensureSdkInitialized(context)) {
            rv = mamSdk.getUserName(context);
        }
        log.exit("getUserName", rv);
        return rv;
    }

    /**
     * A client that is not Secure Hub gets a one-row cursor with VaultStatus 2; a failed
     * initialization returns null.
     */
    public static Cursor getUEVaultStatus(Context context) {
        Cursor cursor = null;
        if (ensureSdkInitialized(context)) {
            if (mamSdk.getMamClientType() == MAMClientType.SECURE_HUB) {
                cursor = SecureHubMamClient.queryUeVaultStatus(context);
            } else {
                MatrixCursor vaultCursor = new MatrixCursor(new String[]{COLUMN_VAULT_STATUS});
                cursor = vaultCursor;
                vaultCursor.addRow(new Object[]{2});
            }
        }

        log.exit("getUEVaultStatus");
        return cursor;
    }

    public static String getXMSupportEmailAddress() {
        // Goes through getClientPropertyValueForKey, so it returns null under the same conditions,
        // including when no SDK instance exists.
        String value = getClientPropertyValueForKey("SUPPORT_EMAIL");
        log.exit("getXMSupportEmailAddress", value);
        return value;
    }

    //disabled
    public static boolean hasRequiredKeys() {
        log.exit("hasRequiredKeys, return = true");
        return true;
    }

    public static boolean isAppCertAvailable(Context context) {
        boolean rv = false;
        if (ensureSdkInitialized(context)) {
            MamState.MAMClientType mamClientType;
            mamClientType = mamSdk.getMamClientType();
            if (mamClientType == MAMClientType.SECURE_HUB) {
                // For Secure Hub, the answer is SecureHubMamClient.isAllowed with a false flag;
                // every other path returns false.
                rv = SecureHubMamClient.isAllowed(context, false);
            } else {
                log.critical("API " + "'clearCertCache' is not supported by " + mamClientType);
            }
        }
        log.exit("isAppCertAvailable", rv);
        return rv;
    }

    public static Cursor isCertPinningRequired(Context context) {
        log.enter("isCertPinningRequired");
        Cursor rv = null;

        if (ensureSdkInitialized(context)) {
            MatrixCursor defaultCursor;
            if (mamSdk.getMamClientType() == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.queryPinningRequired(context);
                //handle empty cursor or missing column => default response is "false".
                if (!rv.moveToFirst() || rv.getColumnIndex(COLUMN_PINNING_REQUIRED) < 0) {
                    log.info("Cert pinning requirement not found in " + mamSdk.getMamClientType() + ". Setting requirement to false.");
                    rv.close();
                    defaultCursor = new MatrixCursor(new String[]{COLUMN_PINNING_REQUIRED});
                    rv = defaultCursor;
                    defaultCursor.addRow(new Object[]{"false"});
                }
            } else {
                // Clients that are not Secure Hub always get a one-row cursor saying "false".
                log.warning("API 'isCertPinningRequired' is not supported by " + mamSdk.getMamClientType() + ". Setting requirement to false.");
                defaultCursor = new MatrixCursor(new String[]{COLUMN_PINNING_REQUIRED});
                rv = defaultCursor;
                defaultCursor.addRow(new Object[]{"false"});
            }
        }
        log.exit("isCertPinningRequired", rv);
        return rv;
    }

    public static boolean isCryptoSupported() {
        log.exit("isCryptoSupported, return = true");
        return true;
    }

    public static boolean isEncryptionSupported() {
        log.exit("isEncryptionSupported, return = true");
        return true;
    }

    public static boolean isManaged() {
        boolean rv = false;
        if (ensureSdkInitialized(null)) {
            // False when no SDK instance exists; otherwise the SDK's own answer.
            rv = mamSdk.isManaged();
        }
        log.exit("isManaged", rv);
        return rv;
    }

    /**
     * Returns false until mamSdk is set, because this method never initializes it.
     */
    public static boolean isSBEnabled() {
        boolean rv = false;
        log.enter("isSBEnabled");
        if (mamSdk != null) {
            // A wrapped app reads MvpnNetworkAccess unless SDKModeControl is "true"; otherwise
            // MamSdkMvpnNetworkAccess is read.
            boolean isAutoLegacyForced = "true".equals(getPolicyValue(MamSdk.getAppContext(), "SDKModeControl"));
            String value = "";
            if (isWrapped() && !isAutoLegacyForced) {
                value = getPolicyValue(MamSdk.getAppContext(), "MvpnNetworkAccess");
            } else {
                value = getPolicyValue(MamSdk.getAppContext(), "MamSdkMvpnNetworkAccess");
            }
            // Only an exact match counts. For example, a wrapped app with SDKModeControl "true"
            // and MamSdkMvpnNetworkAccess set to MvpnNetworkAccessTunneledWebSSO returns true. A
            // null value gives false, because equals is called on the literal.
            rv = "MvpnNetworkAccessTunneledWebSSO".equals(value);
        }
        log.exit("isSBEnabled", rv);
        return rv;
    }

    public static boolean isSecureBrowseEnabled(Context context, String hostname) {
        log.enter("isSecureBrowseEnabled", hostname);
        boolean rv = false;
        ensureSdkInitialized(context);
        // The per-host tunnel check runs only when secure browse is on; otherwise the result stays
        // false.
        if (isSBEnabled()) {
            rv = isHostnameTunneled(context, hostname);
        }
        log.exit("isSecureBrowseEnabled", rv);
        return rv;
    }

    //disabled
    public static boolean isSessionValid(Context context) {
        log.exit("isSessionValid, return = false");
        ensureSdkInitialized(context);
        return false;
    }

    public static boolean isWrapped() {
        // Wrapping is detected only by whether this class can be loaded.
        boolean isWrapped = isClassAvailable("com.pelvaro.MAM.Android.ManagedApp.CtxManagedApplication");
        log.exit("isWrapped", isWrapped);
        return isWrapped;
    }

    public static boolean isXMMDMOnly() {
        boolean rv = false;
        // Reads mamSdk without initializing it. The result is false when it is null or the client
        // is not Secure Hub.
        if (mamSdk != null) {
            if (mamSdk.getMamClientType() == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.isMamEnabled();
            }
        }
        log.exit("isXMMDMOnly", rv);
        return rv;
    }

    /**
     * HashAlgorithm is passed unchanged to CryptoAPI. An empty array comes back when no SDK
     * instance exists or hashing throws CryptoException.
     */
    public static byte[] performHash(int HashAlgorithm, byte[] source) {
        byte[] rv = new byte[0];

        if (!ensureSdkInitialized(null)) {
            return rv;
        }

        try {
            CryptoAPI crypto = CryptoAPI.getInstance(MamSdk.getAppContext(), CryptoAPI.CryptoType.CITRIX_CRYPTO);
            rv = crypto.performHash(HashAlgorithm, source);
        } catch (CryptoException e) {
            log.critical("Failed to get perform hashing", e);
        }

        log.exit("performHash", rv);
        return rv;
    }

    public static Object readDictionary(Context context, String dictionaryName) {
        log.enter("readDictionary", dictionaryName);
        Object rv = null;

        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                rv = dictionary.readDictionary(context, dictionaryName);
            }
        }

        log.exit("readDictionary", dictionaryName, rv);
        return rv;
    }

    /**
     * Returns immediately after starting the refresh. The outcome is only logged, so callers
     * cannot learn whether it succeeded.
     */
    public static void refreshPolicies(Context context) {
        log.enter("refreshPolicies");

        if (ensureSdkInitialized(context)) {
            mamSdk.refreshPolicies(context, null, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults sdkResults) {
                    log.info("Failed policy refresh", sdkResults.mamSdkException);
                }

                @Override
                public void onSuccess(MamSdkResults sdkResults) {
                    log.info("Successful policy refresh");
                }
            });
        }
    }

    public static boolean saveDictionary(Context context, Object dictionary) {
        log.enter("saveDictionary");
        boolean rv = false;
        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                // Qualified with MdxWorx because the dictionary parameter hides the static store
                // field.
                rv = MdxWorx.dictionary.saveDictionary(context, dictionary);
            }
        }
        log.exit("saveDictionary", rv);
        return rv;
    }

    //disabled
    public static boolean saveDictionary(Context context, String dictionaryName, Bundle dictionary) {
        return false;
    }

    /**
     * An injected instance makes ensureSdkInitialized skip creating its own; passing null lets the
     * next call with a Context create one again.
     */
    public static void setMamSdk(MamSdk mamSdk) {
        MdxWorx.mamSdk = mamSdk;
    }

    public static void setPolicies(Context context, String xmlData) {
        // Proceeds even when initialization fails. The XML is parsed into the current Policies
        // object, which is then written back through ConfigAPI.
        ensureSdkInitialized(context);
        Policies p = ConfigAPI.getInstance().getPolicies(context);
        p.parse(xmlData);
        boolean rv = ConfigAPI.getInstance().putPolicies(context, p);
        log.exit("setPolicies", rv);
    }

    public static void setPolicy(String policyName, String policyValue) {

        if (!ensureSdkInitialized(null)) {
            return;
        }

        Policies p = ConfigAPI.getInstance().getPolicies(MamSdk.getAppContext());

        // The name check runs before setPolicyValue and putPolicies, so nothing is stored for a
        // secure name. The exception needs no throws clause, so it is unchecked and reaches the
        // caller directly.
        if (securePolicyNames.contains(policyName)) {
            log.exit(policyName + " is a secure policy. Cannot set value");
            throw new MAMServicesException("Cannot set value for secure policy: " + policyName);
        }

        p.setPolicyValue(policyName, policyValue);

        boolean rv = ConfigAPI.getInstance().putPolicies(MamSdk.getAppContext(), p);
        log.exit("setPolicy", rv);
    }

    //disabled
    public static boolean setUserAgent(String webView, String uaString) {
        log.enter("setUserAgent", webView, uaString);
        return false;
    }

    public static boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger) {
        log.enter("startNotifyDictionary", dictionaryName);
        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                // Registration is delegated under dictionaryLock; the return value below does not
                // reflect its outcome.
                dictionary.startNotifyDictionary(context, dictionaryName, messenger);
            }
        }
        log.exit("startNotifyDictionary", dictionaryName, false);
        return false;
    }

    //disabled
    public static boolean startOnlineActivity(Activity activity) {
        log.exit("startOnlineActivity");
        ensureSdkInitialized(activity);
        return false;
    }

    public static boolean stopNotifyDictionary(Context context, String dictionaryName) {
        log.enter("stopNotifyDictionary", dictionaryName);
        boolean rv = false;
        if (ensureSdkInitialized(context)) {
            synchronized (dictionaryLock) {
                rv = dictionary.stopNotifyDictionary(context, dictionaryName);
            }
        }
        log.exit("stopNotifyDictionary", dictionaryName, rv);
        return rv;
    }

    /**
     * A path containing "/initial/" sends every registered policy's current value; any other path
     * forwards one changed name and value pair.
     */
    public static void translatePolicyEvent(Uri uri, Bundle bundle) {
        // Initial events carry all policies; others carry a single changed policy
        if (uri.getPath().contains("/initial/")) {
            notifyAllPolicies(bundle);
        } else {
            notifyPolicyChange(bundle);
        }
    }

    public static Cursor getDataSAMLTokenXMLImpl(Context context, String url) {
        Cursor retCursor = null;
        if (ensureSdkInitialized(context)) {
            MAMClientType clientType = mamSdk.getMamClientType();
            if (clientType == MAMClientType.SECURE_HUB) {
                retCursor = SecureHubMamClient.queryCursor(context, url);
            }  else {
                log.critical("API " + "'getShareFileConnectorBackground' is not supported by " + clientType);
            }
        }

        log.exit("getDataSAMLTokenXMLImpl", retCursor);
        return retCursor;
    }

    public static Bundle getShareFileConnectorBackground(Context context) {
        Bundle rv = null;

        if (ensureSdkInitialized(context)) {

            MAMClientType clientType = mamSdk.getMamClientType();
            if (clientType == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.getShareFileConnectorBackground(context);
            } else {
                log.critical("API " + "'getShareFileConnectorBackground' is not supported by " + clientType);
            }
        }

        log.exit("getSharefileConnectorBackground", rv);
        return rv;
    }

    public static boolean getShareFileConnectorForeground(Activity activity, int requestCode){
        boolean rv = false;

        if (ensureSdkInitialized(activity)) {

            MAMClientType clientType = mamSdk.getMamClientType();
            if (clientType == MAMClientType.SECURE_HUB) {
                rv = SecureHubMamClient.startShareFileConnector(activity, requestCode);
            }
            else
            {
                log.critical("API 'getShareFileConnectorForeground' is not supported by "+clientType);
                rv = false;
            }
        }

        log.exit("getShareFileConnectorForeground", rv);
        return rv;
    }

    //disabled
    public static void waitForSecureBrowse(Throwable t) {
        log.exit("waitForSecureBrowse");
    }

    private MdxWorx() {
    }

    /**
     * The loop runs over registered names, not over the bundle's keys. Each listener gets oldValue
     * null and newValue read from the nested "newValue" bundle, so a registered name absent from
     * that bundle gets newValue null.
     */
    private static void notifyAllPolicies(Bundle nvPairs) {
        Bundle newValue = nvPairs.getBundle("newValue");

        //If we get this callback we want to send the new value of each policy

        synchronized (policyMessengers) {
            for (String policyName : policyMessengers.keySet()) {
                Bundle policyChange = new Bundle();
                policyChange.putString("policyName", policyName);
                policyChange.putString("oldValue", null);
                policyChange.putString("newValue", newValue.getString(policyName));
                sendPolicyChange(policyName, policyChange);
            }
        }
    }

    private static void notifyPolicyChange(Bundle nvPair) {
        // The incoming bundle uses the key "name"; listeners receive it as "policyName", along
        // with oldValue and newValue.
        String policyName = nvPair.getString("name");
        Bundle body = new Bundle();
        body.putString("policyName", policyName);
        body.putString("oldValue", nvPair.getString("oldValue"));
        body.putString("newValue", nvPair.getString("newValue"));

        // sendPolicyChange reads the map without locking, so callers hold the map's lock around
        // it.
        synchronized (policyMessengers) {
            sendPolicyChange(policyName, body);
        }
    }

    /**
     * Each registered messenger gets its own Message with what 0, and all of them share the same
     * body Bundle. A failed send is logged and the loop goes on, so one unreachable messenger does
     * not stop the rest.
     */
    private static void sendPolicyChange(String policyName, Bundle body) {
        List<Messenger> messengers = policyMessengers.get(policyName);
        if (messengers != null) {
            for (Messenger messenger : messengers) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.setData(body);
                try {
                    messenger.send(msg);
                } catch (Exception e) {
                    log.warning("Exception trying to send policy change notification for " + policyName);
                }
            }
        }
    }

    @VisibleForTesting
    protected static synchronized boolean ensureSdkInitialized(@Nullable Context context) {
        if (mamSdk == null) {
            if (context != null) {
                log.info("Initializing MamSdk on behalf of the application", new Throwable());
                MamSdk.initialize(context);
                mamSdk = MamSdk.getInstance(context, null);
            } else {
                // getInstance called without other initialization not allowed.
                log.critical("SDK instance does not exist prior to making API call.  Missing invoke to " + "'getInstance'");
            }
        }
        return mamSdk != null;
    }

    @VisibleForTesting
    protected static boolean isClassAvailable(String className) {
        boolean isAvailable = false;

        try {
            Class.forName(className);
            isAvailable = true;
        } catch (ClassNotFoundException e) {
            // class is not present
        }

        return isAvailable;
    }

    @VisibleForTesting
    static boolean isHostnameTunneled(Context context, String url) {
        ensureSdkInitialized(context);

        // Look up the tunnel check of the MVPN SDK once via reflection
        if (willHostnameTunnelMethod == null) {
            try {
                willHostnameTunnelMethod = Class.forName("com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper")
                        .getMethod("willHostnameTunnel", Context.class, String.class);
            } catch (ClassNotFoundException e) {
                log.error("Failed to find Helper class from SDK.");
            } catch (NoSuchMethodException e) {
                log.error("Failed to find willHostnameTunnel method from SDK.");
            }
        }

        if (willHostnameTunnelMethod != null) {
            try {
                // The null receiver means the method is invoked as a static method, and the
                // Boolean result is unboxed on return.
                return (Boolean) willHostnameTunnelMethod.invoke(null, context, url);
            } catch (IllegalAccessException e) {
                log.error("No permission to invoke willHostnameTunnel method from SDK.");
            } catch (InvocationTargetException e1) {
                log.error("Failed to invoke willHostnameTunnel method from SDK.");
            }
        }
        return false;
    }
}
