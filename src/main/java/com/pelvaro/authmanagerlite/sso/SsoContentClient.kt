/*
 * Reads and writes rows in content providers of other packages, whose authority is the package
 * name plus ".tokenprovider", and in one fixed SSOLibDataProvider authority. Token lookups run in
 * two stages: findUserAuthId first resolves a userAuthId from the user and auth domain, or from
 * the store's active users when no user is given. Then fetchRequestToken or fetchOidcToken query
 * the token path with that id and parse the JSON in the first column with Gson. Each operation
 * acquires its own ContentProviderClient, returns null, -1 or 0 when the client is missing or a
 * RemoteException is thrown, and releases the client in finally through releaseClient.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import citrix.android.content.Context
import citrix.android.util.Log
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.SdkVersionChecker
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OidcRequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.google.gson.Gson
import org.koin.core.inject

class SsoContentClient : AMLKoinComponent {
    private val tag = "SSOUtils"
    /**
     * Format for the provider authority; buildContentUri fills in a package name, so com.example
     * gives the authority com.example.tokenprovider.
     */
    private val CVR_APPS_AUTHORITY_FORMAT = "%s.tokenprovider"

    /**
     * Koin injects these lazily, resolving each on first use; the content resolver is fetched
     * again through the imported Context.getContentResolver helper in every call below.
     */
    private val context : android.content.Context by inject()
    private val logger: Logger2 by inject()
    private val buildUtils: SdkVersionChecker by inject()
    private val trustedAppsProvider: TrustedAppChecker by inject()
    private val tokenContentUtils: PlaceholderBuilder by inject()
    private val gson: Gson by inject()

    /**
     * Returns the first column of the first matching userauthdomain row, or -1 when the client is
     * missing, no row matches or the query throws RemoteException.
     */
    private fun findUserAuthId(packageName: String, storeUrl:String, userId: String?, authDomain:String): Int {
        val uri: Uri
        var selection: String
        var selectionArgs: Array<String>
        // The auth domain is always the first argument; in the no-user branch the user auth ids
        // are appended after it so they line up with the IN clause.
        selectionArgs = arrayOf(authDomain)
        // A null, empty or blank userId switches to the nouserinfo path and matches any id that
        // queryUserAuthIds returns for the active user of storeUrl. For example, ids 3 and 7 give
        // arguments [authDomain, "3", "7"], and buildPlaceholders is called with 2 to fill the IN
        // clause.
        if(userId.isNullOrBlank()) {
            val userAuthIdList = queryUserAuthIds(storeUrl, true, packageName)
            uri = buildContentUri(packageName, "v1/userauthdomain/nouserinfo", CVR_APPS_AUTHORITY_FORMAT)
            selection = "authDomain =? AND _id IN (${tokenContentUtils.buildPlaceholders(userAuthIdList.size)})"
            selectionArgs += userAuthIdList.toTypedArray()
        }
        else{
            uri = buildContentUri(packageName, "v1/userauthdomain", CVR_APPS_AUTHORITY_FORMAT)
            selection = "userId=? AND authDomain =?"
            // Replaces the arguments entirely so their order matches the selection: userId first,
            // then authDomain.
            selectionArgs = arrayOf(userId, authDomain)
        }

        var userAuthId = -1
        var contentProviderClient: ContentProviderClient? = null
        var cursor: Cursor? = null
        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
            if (isClientAvailable(contentProviderClient)) {
                logger.logInfo(tag, "!@ domain ..."+ authDomain)

                cursor = contentProviderClient?.query(uri, null, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row's first column is read; a stored -1 is logged as expired
                    // and reaches the caller the same way as the not-found result.
                    userAuthId = cursor.getInt(0)
                    if(userAuthId != -1) {
                        logger.logWarning(tag, "!@ Found valid data in db ...")
                    } else {
                        logger.logWarning(tag, "!@ db data expired for authDomain ${authDomain} ")
                    }
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                }
            }
        }catch (ex : RemoteException){
            logger.logError(tag, "!@ query failed for uri for $packageName $ex")
        }
        finally {
            // The cursor is closed before the client is released, on both success and failure.
            cursor?.close()
            releaseClient(contentProviderClient)
        }
        return userAuthId
    }

    /**
     * Reads the column1 value of the first row at uri, or returns null when no client is acquired,
     * the cursor is null or empty, or any exception is thrown. Unlike the other methods, it
     * catches every Exception and not only RemoteException.
     */
    private fun fetchStringFromUri(uri: Uri): String? {
        var result : String? = null
        var contentProviderClient: ContentProviderClient? = null
        try {
            // Get a ContentProviderClient to query the uri
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (contentProviderClient == null) {
                Log.w(tag, "Failed to get ContentProviderClient for $uri")
                return result
            }

            // Query for the URI
            val cursor = contentProviderClient.query(uri, null, null, null, null)
            // use closes the cursor even when reading it throws.
            cursor.use { cursor ->

                if (cursor != null && cursor.moveToFirst()) {
                    val value  = cursor.getColumnIndex("column1")
                    result = cursor.getString(value)
                } else {
                    Log.w(tag, "Got empty cursor for $uri")
                }
            }
        } catch (ex: RemoteException) {
            Log.e(tag, "Received RemoteException while fetching uri: $uri", ex)
        } catch (ex: Exception) {
            Log.e(tag, "Received Exception while fetching uri: $uri", ex)
        } finally {
            releaseClient(contentProviderClient)
        }
        return result
    }

    /**
     * Collects the userAuthId of every v1/userdetail row that matches the store URL, the
     * active-user flag as "1" or "0", and isActiveStore "1". Each id is turned into a String so it
     * can be used directly as a selection argument. The list is empty when no client is acquired
     * or the query fails.
     */
    private fun queryUserAuthIds(storeUrl: String, isActiveUser : Boolean, packageName: String): ArrayList<String> {
        var userAuthIdList = ArrayList<String>()
        val uri = buildContentUri(packageName, "v1/userdetail", CVR_APPS_AUTHORITY_FORMAT)


        var contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)
        try {
            if (isClientAvailable(contentProviderClient)) {
                val selection =
                    "storeUrl=? AND isActiveUser=? AND isActiveStore=?" // Selection criteria
                val selectionArgs = arrayOf(storeUrl, if(isActiveUser) "1" else "0", "1",) // Selection arguments
                contentProviderClient.query(uri, arrayOf("userAuthId"), selection, selectionArgs, null).use {
                    // moveToNext from the start position visits every row; a null cursor ends the
                    // loop at once because null == true is false.
                    while (it?.moveToNext() == true) {
                        val index = it.getInt(0)
                        userAuthIdList.add(index.toString())
                    }
                }
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ query failed for uri for $packageName $ex")
        } finally {
            releaseClient(contentProviderClient)
        }

        return userAuthIdList
    }

    /**
     * Only checks for null, and logs the outcome on every call.
     */
    private fun isClientAvailable(contentProviderClient: ContentProviderClient?): Boolean {
        val isClientAvailable = contentProviderClient != null
        logger.logError(tag, "!@ ContentProviderClient acquired ? ${isClientAvailable}")

        return isClientAvailable
    }

    /**
     * ContentProviderClient.close exists from API 24 (Nougat); older releases use release instead.
     * The safe calls make a null client a no-op.
     */
    private fun releaseClient(contentProviderClient: ContentProviderClient?){
        if (buildUtils.isNougatOrLater()) {
            contentProviderClient?.close()
        } else {
            contentProviderClient?.release()
        }
    }

    /**
     * Puts the package name into format to get the authority, then delegates to the two-argument
     * overload.
     */
    private fun buildContentUri(packageName: String, path: String, format: String): Uri {
        var folderName = String.format(format, packageName)
        return buildContentUri(folderName, path)
    }

    /**
     * Looks up the authDomain of the first active user auth id for storeUrl. If several rows
     * match, the loop keeps the value from the last one. With no active ids, it returns null
     * without querying userauthdomain.
     */
    private fun queryAuthDomain(storeUrl : String, packageName: String): String? {
        val userAuthIdList = queryUserAuthIds(storeUrl, true, packageName)
        var authDomain : String? = null

        if(userAuthIdList.size>0){
            val selection = "_id =? " // Selection criteria
            val selectionArgs = arrayOf(userAuthIdList[0],) // Selection arguments
            val uri = buildContentUri(packageName, "v1/userauthdomain", CVR_APPS_AUTHORITY_FORMAT)
            var contentProviderClient: ContentProviderClient? = null
            try {
                contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

                contentProviderClient!!.query(uri, null, selection, selectionArgs, null).use {
                    while (it?.moveToNext() == true) {
                        val index = it.getColumnIndex("authDomain")
                        authDomain = it.getString(index)
                    }
                }
            } catch (ex: RemoteException) {
                logger.logError(tag, "!@ query failed for uri for $packageName $ex")
            } finally {
                releaseClient(contentProviderClient)
            }
        }
        return authDomain
    }

    private fun buildContentUri(authority: String, path: String): Uri {
        val builder = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
        builder.path(path)
        val contentUri = builder.build()
        return contentUri
    }

    /**
     * Passes storeUrl as the selection argument of deleteRecord and returns its deleted-row count.
     */
    fun deleteForStore(packageName: String, path: String, storeUrl: String): Int {
        return deleteRecord(packageName, path, storeUrl)
    }

    /**
     * Inserts the token into the fixed SSOLibDataProvider only when isTrustedProvider accepts its
     * URI. Returns the URI the provider reports, or null when the check fails, no client is
     * acquired or the insert throws RemoteException.
     */
    fun saveSsoToken(requestParamInternal: RequestParamInternal, amlToken: RequestTokenResponse): Uri? {
        val uri = buildContentUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "setSSOTokenFromAML")
        if (trustedAppsProvider.isTrustedProvider(context, uri)) {
            val values = ContentValues()
            values.put("authDomain", requestParamInternal.authChallenge.realmTenant)
            // The token response is stored as a Gson JSON string, the same form fetchRequestToken
            // parses back from the first column.
            values.put("amlToken", gson.toJson(amlToken))
            values.put("serviceUrl", requestParamInternal.authChallenge.serviceRootHint)
            values.put("storeUrl", requestParamInternal.storeUrl)
            var contentProviderClient: ContentProviderClient? = null
            try {
                contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

                if (isClientAvailable(contentProviderClient)) {
                    // Returning inside try still runs finally, so the client is released after the
                    // insert.
                    return contentProviderClient?.insert(uri, values)
                }
            } catch (ex: RemoteException){
                logger.logError(tag, "!@ insertion failed $ex")
            }
            finally {
                releaseClient(contentProviderClient)
            }
        }else{
            logger.logWarning(tag, "!@ provider not trusted...")
        }
        return null
    }

    /**
     * Returns Success only when a row matches realm, service root hint and the resolved
     * userAuthId, and its first-column JSON parses to a token whose isTokenValid is true. Every
     * other outcome, including an expired token, gives null rather than an error Result.
     */
    fun fetchRequestToken(
        requestParamInternal: RequestParamInternal,
        packageName: String,
        path: String
    ): Result<RequestTokenResponse>? {
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)
        var contentProviderClient: ContentProviderClient? = null

        // Without a userId the lookup falls back to the active users of the store.
        val userAuthId = findUserAuthId(
            packageName,
            requestParamInternal.storeUrl,
            requestParamInternal.userInfo,
            requestParamInternal.authChallenge.realmTenant,
        )

        // Stops before touching the token path when no user row was found or the row held -1.
        if (userAuthId == -1) {
            logger.logWarning(tag, "!@ No user data in db...")
            return null
        }

        var cursor: Cursor? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                val selection = "realm=? AND service=? AND userAuthId=?"
                val selectionArgs = arrayOf(requestParamInternal.authChallenge.realm, requestParamInternal.authChallenge.serviceRootHint, userAuthId.toString())
                logger.logInfo(tag, "!@ realm ..." + requestParamInternal.authChallenge.realm)

                cursor = contentProviderClient?.query(uri, null, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first matching row is parsed, even if several match.
                    val requestTokenResponse = gson.fromJson(cursor.getString(0), RequestTokenResponse::class.java)
                    return if (requestTokenResponse.isTokenValid()) {
                        logger.logWarning(tag, "!@ Found valid data in db ...")
                        Result.Success(requestTokenResponse)
                    } else {
                        logger.logWarning(tag, "!@ db data expired for realm ${requestParamInternal.authChallenge.realm} ")
                        null
                    }
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                }
            } else {
                logger.logWarning(tag, "!@ Not able to acquire client...")
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ query failed for uri for $packageName $ex")
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }
        return null
    }

    /**
     * Asks the fixed provider for the active store address and, only when that is non-empty, for
     * the auth domain. The auth domain may still be null in the returned StoreInfo.
     */
    fun getActiveStoreInfo(): StoreInfo? {
        var storeInfo: StoreInfo? = null

        val storeUrl = fetchStringFromUri(buildContentUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getActiveWorkspaceStoreAddress"))
        if(!storeUrl.isNullOrEmpty()){
            val authDomain = fetchStringFromUri(buildContentUri("com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider", "getAthenaAuthDomain"))
            storeInfo = StoreInfo(storeUrl, authDomain)
        }
        return storeInfo
    }

    /**
     * Same two-stage lookup as fetchRequestToken, but it filters by scope and clientId and returns
     * the parsed OAuthToken directly, with no validity check.
     */
    fun fetchOidcToken(requestParamInternal: OidcRequestParamInternal, packageName: String, path: String): OAuthToken? {
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)
        var contentProviderClient: ContentProviderClient? = null

        // Without a userId the lookup falls back to the active users of the store.
        val userAuthId = findUserAuthId(
            packageName,
            requestParamInternal.storeUrl,
            requestParamInternal.userInfo,
            requestParamInternal.authDomain,
        )

        if (userAuthId == -1) {
            logger.logWarning(tag, "!@ No user data in db...")
            return null
        }

        var cursor: Cursor? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                val selection = "scope=? AND clientId=? AND userAuthId=?"
                val selectionArgs = arrayOf(requestParamInternal.scope, requestParamInternal.clientId, userAuthId.toString())
                logger.logInfo(tag, "!@ authDomain ..." + requestParamInternal.authDomain)

                cursor = contentProviderClient?.query(uri, null, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val oAuthToken = gson.fromJson(cursor.getString(0), OAuthToken::class.java)
                    logger.logWarning(tag, "!@ Found valid data in db ...")
                    return oAuthToken
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                }
            } else {
                logger.logWarning(tag, "!@ Not able to acquire client...")
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ query failed for uri for $packageName $ex")
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }
        return null
    }

    /**
     * Returns the first column of the first row whose isActiveStore is "1". Returns null when that
     * value is null or empty, no row matches, no client is acquired or the query fails.
     */
    fun getActiveStoreUrl(packageName: String, path: String): String?{
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)

        var contentProviderClient: ContentProviderClient? = null

        var cursor: Cursor? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                val selection = "isActiveStore=?"
                val selectionArgs = arrayOf("1")

                cursor = contentProviderClient?.query(uri, null, selection, selectionArgs, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val activeStore = cursor.getString(0)

                    if(!activeStore.isNullOrEmpty()) {
                        logger.logWarning(tag, "!@ Found valid store url in db ...")
                        return activeStore
                    }
                    else{
                        logger.logWarning(tag, "!@ Invalid store url found in db ... ")
                    }
                } else {
                    logger.logWarning(tag, "!@ No data in db...")
                }
            } else {
                logger.logWarning(tag, "!@ Not able to acquire client...")
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ query failed for uri for $packageName $ex")
        } finally {
            cursor?.close()
            releaseClient(contentProviderClient)
        }

        return null
    }

    /**
     * The URI returned by insert is discarded, and a RemoteException is only logged, so this
     * method reports no outcome to its caller.
     */
    fun insertRecord(packageName: String, path: String, contentValues: ContentValues){
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)

        var contentProviderClient: ContentProviderClient? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                contentProviderClient?.insert(uri, contentValues)
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ insertion failed for uri for $packageName $ex")
        } finally {
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Selection and arguments go to the provider unchanged; the count of updated rows is not
     * returned.
     */
    fun updateRecord(packageName: String, path: String, contentValues: ContentValues, selection : String, selectionArgs : Array<String?>?){
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)

        var contentProviderClient: ContentProviderClient? = null

        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                contentProviderClient?.update(uri, contentValues,selection, selectionArgs)
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ insertion failed for uri for $packageName $ex")
        } finally {
            releaseClient(contentProviderClient)
        }
    }

    /**
     * Deletes with a null selection string. A non-null selectionArg is passed as the only
     * argument; otherwise the arguments are null too. Returns the provider's count, or 0 when no
     * client is acquired or RemoteException is thrown.
     */
    fun deleteRecord(packageName: String, path: String, selectionArg: String? = null): Int {
        val uri = buildContentUri(packageName, path, CVR_APPS_AUTHORITY_FORMAT)

        var contentProviderClient: ContentProviderClient? = null

        var deleteCount = 0
        try {
            contentProviderClient = Context.getContentResolver(context).acquireContentProviderClient(uri)

            if (isClientAvailable(contentProviderClient)) {
                deleteCount = if(selectionArg != null){
                    // The Elvis fallback turns a null from the safe call into 0.
                    contentProviderClient?.delete(uri, null, arrayOf(selectionArg))  ?: 0
                }else{
                    contentProviderClient?.delete(uri, null, null)  ?: 0
                }
            }
        } catch (ex: RemoteException) {
            logger.logError(tag, "!@ deletion failed for uri for $packageName $ex")
        } finally {
            releaseClient(contentProviderClient)
        }

        return deleteCount
    }

    /**
     * Chains getActiveStoreUrl and queryAuthDomain against the same package. Returns null unless
     * both the store URL and its auth domain are non-empty, whereas getActiveStoreInfo also
     * accepts a null auth domain.
     */
    fun fetchActiveStoreInfo(packageName: String, path: String): StoreInfo? {
        var activeStore: StoreInfo? = null
        val storeUrl = getActiveStoreUrl(packageName, path)

        if(!storeUrl.isNullOrEmpty()){
            logger.logWarning(tag, "!@ fetchActiveStoreInfoFromApp found valid store url in db ...")
            // queryAuthDomain runs its own userdetail query for this store's active user before it
            // reads userauthdomain.
            var authDomain = queryAuthDomain(storeUrl, packageName)
            if(!authDomain.isNullOrEmpty()){
                activeStore = StoreInfo(storeUrl, authDomain)
            }
        }

        return activeStore
    }
}
