package com.pelvaro.sdk.securestorage.api;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import citrixSuper.android.content.ContentProvider;

import com.pelvaro.sdk.analytics.api.SecureStorageAnalyticsHelper;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.internal.BlobBackend;
import com.pelvaro.sdk.securestorage.internal.BlobCrypto;
import com.pelvaro.sdk.securestorage.internal.SecureStorageIpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Class to provide write/read/update/delete access to secure storage.
 *
 * When the provider is exported, callers from other packages are checked before
 * being given access: callers signed with a trusted signature and published apps
 * from the resource list are allowed.
 */
@SuppressLint("ExportedContentProvider")
public class SecureStorageProvider extends ContentProvider
{
    private static final Logger logger = Logger.getLogger("SecureStorageProvider");

    /**
     * The mime type of an item
     */
    public static final String MIME_TYPE = "vnd.android.cursor.item/securestorage.item";

    /**
     * Path representing a named value (NV)
     */
    public static final String PATH_NAMED_VALUE = "nv";

    /**
     * Path indicating a name of an app that may need a notification about data that changed
     */
    public static final String PATH_NOTIFY_NAME = "nn";

    /**
     * Path indicating a request for the Secure Store log.
     */
    public static final String PATH_SECURE_LOG = "sl";

    /**
     * Path indicating a request for the Application Resource list
     */
    public static final String PATH_RESOURCE_LIST = "rl";

    /**
     * Path indicating a request for the package name
     */
    public static final String PATH_PACKAGE_NAME = "pn";

    /**
     * Path indicating an analytic event
     */
    public static final String PATH_ANALYTIC_EVENT = "ae";

    /**
     * Path indicating the analytics user property
     */
    public static final String PATH_ANALYTIC_USER_PROPERTY = "ap";

    /**
     * The name of the Secure Storage log.
     */
    public static final String SECURE_STORAGE_LOG = "__SecureStorageLog__";

    /**
     * The name used for the SecureStorage resource list
     */
    public static final String SECURE_STORAGE_RESOURCE_LIST = "__SecureStorageResourceList__";

    /**
     * Context for {@link SecureStorageProvider}
     */
    private Context context;

    /**
     * Copy of the ProviderInfo passed to attachInfo
     */
    private ProviderInfo providerInfo;

    private BlobBackend storage = null;
    private UriMatcher uriMatcher;

    /**
     * The current list of Resources that a SecureStorageProvider instance is exposing.
     * If null, the list has not been initialized.
     */
    private static List<Resource> resourceList;

    @Override
    public boolean ctx_onCreate()
    {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);

        this.context = context;

        // Save a copy of the ProviderInfo for later access
        providerInfo = new ProviderInfo(info);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public String getType(Uri uri)
    {
        return MIME_TYPE;
    }

    /**
     * Finish initializing various elements that require the service context
     * or that force initialization of CoreSdk (causing additional overhead).
     */
    private synchronized void ensureInitialized()
    {
        if (null == storage)
        {
            if (null == context)
            {
                // no Context was given to attachInfo, so obtain one now
                context = citrix.android.content.ContentProvider.getContext(this);
            }

            storage = BlobBackend.getInstance(context);

            try
            {
                initializeCoreSdk(context);
            }
            catch (Exception e)
            {
                logger.critical("Exception thrown invoking CoreSdk.initialize", e);
            }

            uriMatcher.addURI(providerInfo.authority, PATH_NAMED_VALUE, 1);
            uriMatcher.addURI(providerInfo.authority, PATH_NOTIFY_NAME, 2);
            uriMatcher.addURI(providerInfo.authority, PATH_SECURE_LOG, 3);
            uriMatcher.addURI(providerInfo.authority, PATH_RESOURCE_LIST, 4);
            uriMatcher.addURI(providerInfo.authority, PATH_PACKAGE_NAME, 5);
            uriMatcher.addURI(providerInfo.authority, PATH_ANALYTIC_EVENT, 6);
            uriMatcher.addURI(providerInfo.authority, PATH_ANALYTIC_USER_PROPERTY, 7);

            // only exported Content Providers load a list of resources
            if (providerInfo.exported)
            {
                // the list, if any exists, is used during caller validation.
                boolean loaded = loadResourceList(context, storage);

                if (loaded != true)
                {
                    logger.warning("Failed to obtain an initial list of published apps/resources!");
                }
            }
        }
    }

    /**
     * Load the resource list from the MamState blob or, failing that, from the EnrollmentConfig blob
     * @param context The Context
     * @param storage The storage backend from which to read
     * @return true if the list was loaded, false otherwise
     */
    @VisibleForTesting
    protected static boolean loadResourceList(Context context, BlobBackend storage)
    {
        loadPublishedList(context, storage, "MamState", "resourceList");
        if (resourceList == null)
        {
            loadPublishedList(context, storage, "EnrollmentConfig", "resources");
        }

        return resourceList != null;
    }

    /**
     * Checks if the calling package is permitted to use SecureStorageProvider.
     *
     * @return boolean True if the caller is permitted, false otherwise.
     */
    @VisibleForTesting
    public static boolean isCallerAllowed(Context context)
    {
        String callingPackage = AppUtils.getCallingPackage(context);
        boolean bRet = true;

        if (callingPackage == null)
        {
            logger.warning("Caller is null, not allowed");
            bRet = false;
        }
        else if (callingPackage.equals(citrix.android.content.Context.getPackageName(context)))
        {
            // package names match; allow requests from this app itself
        }
        else if (SignatureUtils.verifyCallingPackageSignature(context,callingPackage))
        {
            // the caller is signed with a trusted signature
            logger.debug10("Caller is trusted (" + callingPackage + "), allowed");
        }
        else if (resourceList == null)
        {
            // without a resourceList the caller cannot be recognized as a published app
            logger.warning("Caller cannot be verified until AppCoore initialized (" + callingPackage +
                    "), not allowed");
            bRet = false;
        }
        else if (AppUtils.isPublishedApp(context, callingPackage, resourceList))
        {
            // a published app from the resource list is accessing this SecureStorageProvider instance
            logger.debug10("Caller is a published app (" + callingPackage + "), allowed");
        }
        else
        {
            logger.warning("Caller is not recognized (" + callingPackage + ", cert hash=" +
                    SignatureUtils.getSignatureHashForPackage(context,callingPackage) +"), not allowed");
            bRet = false;
        }

        return bRet;
    }

    @Override
    public Cursor ctx_query(Uri uri, String[] proj, String selection, String[] selectionArgs, String sortOrder)
    {
        logger.entering("query", selection);

        ensureInitialized();

        if (providerInfo.exported && !isCallerAllowed(citrix.android.content.ContentProvider.getContext(this)))
        {
            logger.error("Caller is not permitted");
            return null;
        }

        Cursor cursor = null;

        // obtain the query arguments and perform the select
        switch (uriMatcher.match(uri))
        {
        case 1:  // V1 support
        case 4:  // V2: caller is retrieving a published app list
        {
            byte[] bytes = BlobCrypto.readBlob(context, storage, selection, selectionArgs == null);

            MatrixCursor matrixCursor = new MatrixCursor(new String[]{selection});
            matrixCursor.addRow(new Object[]{bytes});
            cursor = matrixCursor;
          }
            break;
        case 2:  // V2 support - return the list of names to notify
            cursor = storage.queryNotifyNames(selection);
            break;
        case 3: // return the SecureStorage log
            cursor = storage.querySecureStorageLog();
            logger.exit("query", selection);
            break;
        case 5: // return the application package name
            {
                String appPkgName = citrix.android.content.Context.getPackageName(citrix.android.content.ContentProvider.getContext(this));
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{selection});
                matrixCursor.addRow(new Object[]{appPkgName});
                cursor = matrixCursor;
            }
            break;

        default:
            logger.warning("Unhandled uri = " + uri);
            break;
        }

        logger.exit("query", selection);

        return cursor;
    }

    @Override
    public Uri ctx_insert(Uri uri, ContentValues contentValues)
    {
        ensureInitialized();

        // the URIs are only registered with the matcher once initialized
        int matchingCode = uriMatcher.match(uri);

        if (providerInfo.exported && !isCallerAllowed(citrix.android.content.ContentProvider.getContext(this)))
        {
            logger.error("Caller is not permitted");
            return null;
        }

        switch (matchingCode)
        {
        case 2:
            // V2 support - insert a new 'pinged' name in the database
            {
                String name = contentValues.getAsString("name");

                // avoid using a potentially NULL name
                if ((name != null) && (name.length() != 0))
                {
                    String callersName = AppUtils.getCallingPackage(citrix.android.content.ContentProvider.getContext(this));
                    storage.addNotifyName(callersName, name);
                }
                else
                {
                    logger.critical("insert: missing 'name' value");
                }
            }
            break;
        case 6:
            handleAnalyticEvent(contentValues.getAsString("json"));
            break;
        case 7:
            handleUserProperty(contentValues.getAsString("json"));
            break;
        default:
            logger.critical("insert: SecureStorageProvider.insert() method is not implemented by-design");
            uri = null; // return error
            break;
        }

        logger.exit("insert");

        return uri;
    }

    @Override
    public int ctx_update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        int count = 0;

        ensureInitialized();

        if (providerInfo.exported && !isCallerAllowed(citrix.android.content.ContentProvider.getContext(this)))
        {
            logger.error("Caller is not permitted");
            return -1;
        }

        switch (uriMatcher.match(uri))
        {
        case 1: // V1 support
            count = updateBlob(contentValues, selection, selectionArgs);
            break;
        case 2: // V2 support
            {
                String callersName = AppUtils.getCallingPackage(citrix.android.content.ContentProvider.getContext(this));
                count = (int) storage.addNotifyName(callersName, selection);
            }
            break;
        case 3:
            logger.critical("SecureStorageLog cannot be updated");
            break;
        case 4: //  V2: the value should be a List<Resource> serialized as a String
            {
                String resourceListName = contentValues.getAsString(SECURE_STORAGE_RESOURCE_LIST);
                Context callerCtx = citrix.android.content.ContentProvider.getContext(this);
                String callingPackage = AppUtils.getCallingPackage(callerCtx);

                if (providerInfo.exported && (callingPackage == null
                        || !(callingPackage.equals(citrix.android.content.Context.getPackageName(callerCtx))
                        || SignatureUtils.verifyCallingPackageSignature(callerCtx, callingPackage))))
                {
                    logger.error("Caller may not update the resource list");
                }
                else if ((resourceList = SecureStorageIpc.resourceListFromString(resourceListName)) != null)
                {
                    count = 1;
                }
            }
            break;
        default:
            break;
        }

        logger.exit("update", selection, count);

        return count;
    }

    /**
     * Update the byte[] data stored in the BlobBackend.
     *
     * @param values ContentValues with single Key/Value pair equating the value to the name
     * @param selection the name, i.e. the data key
     * @param selectionArgs the selection arguments passed to the update call
     * @return 1 if data was updated, -1 on error
     */
    private int updateBlob(ContentValues values, String selection, String[] selectionArgs)
    {
        boolean bRet = false;

        if (values == null)
        {
            logger.critical("update: passed null ContentValues for " + selection);
        }
        else if (!values.containsKey(selection))
        {
            logger.critical("update: ContentValues missing data for " + selection);
        }
        else
        {
            byte[] data = values.getAsByteArray(selection);
            if ((data == null) || (data.length == 0))
            {
                logger.critical("update: could not get byte[] data from ContentValues for " + selection);
            }
            else
            {
                bRet = BlobCrypto.writeBlob(context, storage, selection, data, (selectionArgs == null));

                if (!bRet)
                {
                    logger.critical("Failed to write data to storage for " + selection);
                }
            }
        }

        return bRet? 1 : -1;
    }

    @Override
    public int ctx_delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = 0;

        ensureInitialized();

        if (providerInfo.exported && !isCallerAllowed(citrix.android.content.ContentProvider.getContext(this)))
        {
            logger.error("Caller is not permitted");
            return -1;
        }

        switch (uriMatcher.match(uri))
        {
        case 1: // V1 support
            count = storage.deleteData(context, selection, selectionArgs == null);
            break;
        case 2: // V2 support
            {
                String callersName = AppUtils.getCallingPackage(citrix.android.content.ContentProvider.getContext(this));
                count = storage.removeNotifyName(callersName, selection);
            }
            break;
        case 3:
        case 4:
            // neither the log nor the Resource List can be deleted
            logger.critical(selection + " cannot be deleted");
            break;
        default:
            count = 0;
            break;
        }

        logger.exit("delete", selection, count);

        return count;
    }

    @Override
    public void shutdown()
    {
        // Close the secure store containing the database
        if (storage != null)
        {
            storage.close();
        }

        logger.exit("shutdown");
    }

    /**
     * Push a new list of {@link Resource}s to this app's SecureStorageProvider.
     *
     * @param context The app Context
     * @param resources the new List of Resource instances.
     * @return true if operation was successful; false otherwise
     */
    public static boolean pushResourceList(Context context, List<Resource> resources)
    {
        boolean bRet = false;

        if (resources != null)
        {
            String encodedVals = SecureStorageIpc.resourceListToString(resources);

            ContentResolver resolver = citrix.android.content.Context.getContentResolver(context);
            ContentValues values = new ContentValues(1);
            values.put(SecureStorageProvider.SECURE_STORAGE_RESOURCE_LIST, encodedVals);

            int count = -1;

            try
            {
                count = citrix.android.content.ContentResolver.update(resolver, getResourceListUri(context), values,
                        SecureStorageProvider.SECURE_STORAGE_RESOURCE_LIST, null);
            } catch (IllegalArgumentException e)
            {
                logger.critical("IllegalArgException", e);
            }

            bRet = (count > 0);

            if (!bRet)
            {
                logger.warning("Failed to update Resource List");
            }
        }

        logger.exit("pushResourceList", SECURE_STORAGE_RESOURCE_LIST, bRet);

        return bRet;
    }

    /**
     * Load an Application's list of published resources to use in the static <code>resourceList</code>
     *
     * @param context The Context
     * @param storage The storage backend from which to read
     * @param name The name of the secure store file
     * @param tag The tag of the JSONArray object to read
     */
    private static void loadPublishedList(Context context, BlobBackend storage, String name, String tag)
    {
        try
        {
            byte[] decryptedBytes = BlobCrypto.readBlob(context, storage,name, true);
            String jsonString = new String(decryptedBytes);
            resourceList = new ExtJsonObject(jsonString).optListOfResources(tag);
        } catch (Exception e)
        {
            logger.warning("Did not read a list of published apps/resources from " + name);
        }
    }

    /**
     * Build the uri used to push a new resource list.
     * @param context The app Context
     * @return the resource list uri of this app's provider
     */
    private static Uri getResourceListUri(Context context)
    {
        String uriAuthority = AppUtils.getThisSecureStorageProviderAuthority(context);

        Uri.Builder builder = new Uri.Builder();
        return builder.authority(uriAuthority).scheme("content").appendPath(SecureStorageProvider.PATH_RESOURCE_LIST).build();
    }

    private void handleAnalyticEvent(String contentValue)
    {
        try
        {
            ExtJsonObject json = new ExtJsonObject(contentValue);
            String evtName = json.optString("name");
            if (!TextUtils.isEmpty(evtName))
            {
                SecureStorageAnalyticsHelper.logEvent(json.optString("category"), evtName, json.optBundle("params"));
            }
        } catch (Exception e)
        {
            logger.critical("Exception thrown handling Analytic Event: " + contentValue, e);
        }

    }

    private static void initializeCoreSdk(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Context applicationContext;
        if (context instanceof Application)
        {
            applicationContext = context;
        }
        else
        {
            applicationContext = citrix.android.content.Context.getApplicationContext(context);
        }

        // CoreSdk is looked up by name so that it is only initialized when present
        ClassLoader cl = citrix.android.content.Context.getClassLoader(applicationContext);
        Class<?> coreSdkClass = cl.loadClass("com.pelvaro.sdk.core.api.CoreSdk");
        Method method = coreSdkClass.getDeclaredMethod("initialize", new Class[]{Context.class});
        method.invoke(null, applicationContext);
    }

    private void handleUserProperty(String contentValues)
    {
        try
        {
            ExtJsonObject json = new ExtJsonObject(contentValues);
            String propName = json.optString("name");
            if (!TextUtils.isEmpty(propName))
            {
                SecureStorageAnalyticsHelper.setUserProperty(propName, json.optString("value"));
            }
        }catch (Exception e)
        {
            logger.critical("Exception thrown handling Analytic User Property: " + contentValues, e);
        }
    }

}
