/*
 * Exposes a content provider over one SQLite database holding encrypted sign-in and OIDC tokens,
 * URL challenges, per-store user records and user-to-auth-domain records, each reached through a
 * fixed v1 path under an authority built from the package name. Each insert, query, update and
 * delete first asks the trusted-app checker about the calling package, retrying with the package
 * name of the calling uid if reading the package throws SecurityException. The URI is then matched
 * to a type code that picks the table and the extra work. Token and OIDC payloads are encrypted
 * before insert and decrypted on query into a copied cursor, while inserts also find or create the
 * caller's UserDomainData row and keep the active user and store flags in UserInfoData current.
 * Deleting UserDomainData rows removes dependent rows through foreign-key cascades, and initUris
 * must fill the shared matcher before any call can match.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Binder

import citrix.android.content.pm.PackageManager

import citrixSuper.android.content.ContentProvider
import citrixSuper.android.database.sqlite.SQLiteOpenHelper

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.AMLKoinProvider
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.crypto2.CryptoProvider
import com.pelvaro.authmanagerlite.common.PlaceholderBuilder
import com.pelvaro.authmanagerlite.common.logging.Logger2

import org.koin.core.qualifier.named

/**
 * The lateinit fields below are filled in ctx_onCreate from the Koin root scope, so every data
 * call depends on onCreate having finished. The matcher and URIs live in the companion and are
 * shared by all instances in the process.
 */
internal class TokenContentProvider : ContentProvider(),
    AMLKoinComponent {

    private lateinit var logger: Logger2
    private lateinit var cryptoProvider: CryptoProvider
    /**
     * Assigned only inside getDatabase, together with the first open of the database.
     */
    private lateinit var tokenDbHelper: TokenDBHelper
    /**
     * Null until the first getDatabase call. The data methods read it only through getDatabase.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Supplies both the package name used for the authority and the resolved database file name.
     */
    private lateinit var dbUtils: PackageNameResolver
    private lateinit var tokenProviderUtils: PlaceholderBuilder
    private lateinit var trustedAppsProvider: TrustedAppChecker

    companion object {
        /**
         * Set once by initUris. For example, package "a.b" gives "a.b.tokenprovider". Reading it
         * earlier throws UninitializedPropertyAccessException.
         */
        lateinit var AUTHORITY: String
        private const val TOKEN_AUTHORITY_FORMAT = "%s.tokenprovider"

        internal const val TOKEN_TABLE = "AmlData"

        internal const val TOKEN_PATH = "v1/token"
        lateinit var TOKENS_URI: Uri
        private const val TOKEN_URI_FORMAT = "content://%s/v1/token"

        internal const val OIDC_PATH = "v1/oidc"
        internal const val OIDC_TABLE = "OidcData"
        lateinit var OIDC_URI: Uri
        private const val OIDC_URI_FORMAT = "content://%s/v1/oidc"

        internal const val URL_CHALLENGE_PATH = "v1/urlChallenge"
        internal const val URL_CHALLENGE_TABLE = "UrlChallengeData"
        lateinit var URL_CHALLENGE_URI: Uri
        private const val URL_CHALLENGE_URI_FORMAT = "content://%s/v1/urlChallenge"

        internal const val LOGOUT_PATH = "v1/logout"
        lateinit var LOGOUT_URI: Uri
        private const val LOGOUT_URI_FORMAT = "content://%s/v1/logout"

        internal const val AUTH_DOMAIN_CHANGED_PATH = "v1/authDomainChanged"
        lateinit var AUTH_DOMAIN_CHANGED_URI: Uri
        private const val AUTH_DOMAIN_CHANGED_URI_FORMAT = "content://%s/v1/authDomainChanged"
        /**
         * Stored in AmlData.tokenType. GET_SSO_TOKENS keeps only rows whose tokenType is 0, the
         * primary value.
         */
        internal const val TOKEN_TYPE_PRIMARY = "0"
        internal const val TOKEN_TYPE_SECONDARY = "1"
        /**
         * The ContentValues key insert checks. When it is present, the caller's userAuthId is used
         * as given and no auth-domain lookup runs.
         */
        internal const val USER_AUTH_INFO = "userAuthId"

        internal const val USER_INFO_TABLE = "UserInfoData"
        /**
         * The same string as UserInfoColumn.STORE_URL. Insert uses it to decide whether a
         * UserInfoData row is written.
         */
        internal const val STORE_URL_VALUE = "storeUrl"
        /**
         * Active flags are stored as TEXT "1" or "0", not as integers.
         */
        internal const val ACTIVE_STORE = "1"
        internal const val INACTIVE_STORE = "0"
        internal const val ACTIVE_USER = "1"
        internal const val INACTIVE_USER = "0"

        /**
         * Both keys travel in insert values only to locate the UserDomainData row and are stripped
         * before the target-table insert. "authDomain" is also a real column of UserDomainData.
         */
        internal const val AUTH_DOMAIN = "authDomain"
        internal const val OLD_AUTH_DOMAIN = "oldAuthDomain"

        /**
         * Pairs with USER_PATH and builds USER_INFO_URI.
         */
        private val USER_ACCOUNT_FORMAT = "content://%s/v1/userdetail"

        private const val USER_AUTH_DOMAIN_FORMAT = "content://%s/v1/userauthdomain"
        internal const val USER_AUTH_DOMAIN_PATH = "v1/userauthdomain"
        private const val USER_AUTH_DOMAIN_NO_USER_FORMAT =
            "content://%s/v1/userauthdomain/nouserinfo"
        const val USER_AUTH_DOMAIN_NO_USER_PATH = "v1/userauthdomain/nouserinfo"
        lateinit var USER_AUTH_DOMAIN_NO_USER_URI: Uri

        lateinit var USER_INFO_URI: Uri
        lateinit var USER_AUTH_DOMAIN_URI: Uri

        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT =
            "content://%s/v1/userauthdomain/updatedomain"
        internal const val UPDATE_AUTH_DOMAIN_PATH = "v1/userauthdomain/updatedomain"
        lateinit var USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI: Uri

        internal const val UPDATE_USER_PATH = "v1/userauthdomain/updateuserid"
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT =
            "content://%s/v1/userauthdomain/updateuserid"
        lateinit var USER_AUTH_DOMAIN_UPDATE_USER_URI: Uri

        /**
         * Substituted when an insert carries no userId, so auth-domain rows can still be looked up
         * and created with a fixed user value.
         */
        internal const val DUMMY_USER_ID = "dummyuserid"

        internal const val USER_PATH = "v1/userdetail"

        internal const val USER_INFO_GET_ACTIVE_USER_PATH = "v1/userdetail/activeUser"
        lateinit var USER_INFO_GET_ACTIVE_USER_URI: Uri
        private const val USER_INFO_GET_ACTIVE_USER_FORMAT =
            "content://%s/v1/userdetail/activeUser"

        internal const val USER_INFO_GET_ACTIVE_STORE_PATH = "v1/userdetail/activeStore"
        lateinit var USER_INFO_GET_ACTIVE_STORE_URI: Uri
        private const val USER_INFO_GET_ACTIVE_STORE_FORMAT =
            "content://%s/v1/userdetail/activeStore"

        internal const val USER_INFO_UPDATE_ACTIVE_STORE_PATH =
            "v1/userdetail/updateActiveStore"
        lateinit var USER_INFO_UPDATE_ACTIVE_STORE_URI: Uri
        private const val USER_INFO_UPDATE_ACTIVE_STORE_FORMAT =
            "content://%s/v1/userdetail/updateActiveStore"

        internal const val CLEAN_DATABASE_PATH = "v1/cleanDatabase"
        lateinit var CLEAN_DATABASE_URI: Uri
        private const val CLEAN_DATABASE_URI_FORMAT = "content://%s/v1/cleanDatabase"

        internal const val SSO_TOKENS_PATH = "v1/ssoTokens"
        lateinit var SSO_TOKENS_URI: Uri
        private const val SSO_TOKENS_URI_FORMAT = "content://%s/v1/ssoTokens"

        private const val CONTENT_PROVIDER_PREFIX = "content://%s/"
        /**
         * UriMatcher's result for unregistered URIs. fetchUserAuthInfo also returns it to mean no
         * UserDomainData row was found.
         */
        private const val NO_MATCH = -1
        /**
         * Type codes returned by the matcher. They must stay distinct because each one selects a
         * branch in insert, query, update and delete.
         */
        private const val TOKEN_TYPE = 1
        private const val OIDC_TYPE = 2
        private const val LOGOUT_TYPE = 3
        private const val USER_INFO_TYPE = 4
        private const val USER_AUTH_DOMAIN_TYPE = 5
        private const val USER_AUTH_DOMAIN_NO_USER_TYPE = 6
        private const val URL_CHALLENGE_TYPE = 12

        private const val V1_PATH_PREFIX = "v1"

        private const val USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE = 7
        private const val USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE = 8
        private const val USER_INFO_GET_ACTIVE_USER_TYPE = 9
        private const val USER_INFO_GET_ACTIVE_STORE_TYPE = 10
        private const val USER_INFO_UPDATE_ACTIVE_STORE_TYPE = 11
        private const val AUTH_DOMAIN_CHANGED_TYPE = 13

        private const val CLEAN_DATABASE_TYPE = 14
        private const val SSO_TOKENS_TYPE = 15


        /**
         * Passed through dbUtils.resolveDatabaseName before the helper opens it.
         */
        internal const val DATABASE_NAME = "aml.db"
        /**
         * Raising this makes TokenDBHelper.onUpgrade run on existing installs. Moving from 1 to 2
         * creates UrlChallengeData.
         */
        const val DATABASE_VERSION = 2

        /**
         * Parent table for all user data. UNIQUE(authDomain, userId) has no conflict clause, so a
         * second row with the same pair is rejected rather than replaced.
         */
        internal const val CREATE_USER_AUTH_INFO_TABLE =
            " CREATE TABLE UserDomainData (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "authDomain TEXT, " +
                "userId TEXT, " +
                "UNIQUE(authDomain, userId));"

        /**
         * ON CONFLICT REPLACE means inserting the same (userAuthId, storeUrl) again deletes the
         * old row and writes a new one. Deleting the parent UserDomainData row deletes these rows
         * as well.
         */
        internal const val CREATE_USER_INFO_TABLE =
            " CREATE TABLE UserInfoData (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "storeUrl TEXT, " +
                "displayName TEXT, " +
                "userAuthId TEXT, " +
                "isActiveUser TEXT, " +
                "isActiveStore TEXT, " +
                "extra1 TEXT, " +
                "extra2 TEXT, " +
                "extra3 TEXT, " +
                "UNIQUE(userAuthId, storeUrl) ON CONFLICT REPLACE, " +
                "FOREIGN KEY (userAuthId) " +
                " REFERENCES UserDomainData(_id) ON DELETE CASCADE ); "

        /**
         * One token per (realm, userAuthId, service). Inserting the same triple again overwrites
         * it. The data column holds ciphertext from the crypto provider.
         */
        internal const val CREATE_DSAUTH_TOKEN_TABLE =
            " CREATE TABLE AmlData (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "realm TEXT, " +
                "userAuthId TEXT, " +
                "service TEXT, " +
                "challenge TEXT, " +
                "data TEXT, " +
                "tokenType TEXT, " +
                "extra1 TEXT, " +
                "extra2 TEXT, " +
                "extra3 TEXT, " +
                "UNIQUE(realm,userAuthId,service) ON CONFLICT REPLACE, " +
                "FOREIGN KEY (userAuthId) " +
                " REFERENCES UserDomainData(_id) ON DELETE CASCADE );"

        /**
         * One OIDC payload per (clientId, scope, userAuthId), replaced on conflict and removed
         * with its parent auth-domain row.
         */
        internal const val CREATE_OIDC_TOKEN_TABLE =
            " CREATE TABLE OidcData (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "clientId TEXT, " +
                "scope TEXT, " +
                "userAuthId TEXT, " +
                "data TEXT, " +
                "extra1 TEXT, " +
                "extra2 TEXT, " +
                "UNIQUE(clientId, scope,userAuthId) ON CONFLICT REPLACE, " +
                "FOREIGN KEY(userAuthId) " +
                " REFERENCES UserDomainData(_id) ON DELETE CASCADE );"

        /**
         * Has no foreign key, so cascades never clear it. Logout, domain change and database
         * cleaning delete all of its rows explicitly.
         */
        internal const val CREATE_URL_CHALLENGE_TABLE =
            " CREATE TABLE UrlChallengeData (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "serviceUrl TEXT, " +
                "challenge TEXT, " +
                "UNIQUE(serviceUrl) ON CONFLICT REPLACE);"

        internal const val USER_AUTH_DOMAIN_TABLE = "UserDomainData"

        /**
         * Starts empty and returns NO_MATCH for every URI until initUris registers the paths.
         */
        private var uriMatcher = UriMatcher(NO_MATCH)

        /**
         * Default projections. getDecryptedDataInMatrixCursor reads cursor columns by their index
         * in these arrays, so their order defines the output columns.
         */
        private val TOKEN_QUERY_PROJECTION = arrayOf(
            TokensColumn.TOKEN
        )

        private val OIDC_QUERY_PROJECTION = arrayOf(
            OIDCTokenColumn.OIDC_DATA
        )

        private val URL_CHALLENGE_QUERY_PROJECTION = arrayOf(
            UrlChallengeColumn.CHALLENGE
        )

        /**
         * Used for USER_INFO_TYPE queries only when the caller passes no projection.
         */
        private val USER_INFO_QUERY_PROJECTION = arrayOf(
            UserInfoColumn.USER_AUTH_ID, UserInfoColumn.STORE_URL, UserInfoColumn.DISPLAY_NAME,
            UserInfoColumn.IS_ACTIVE_STORE, UserInfoColumn.IS_ACTIVE_USER, UserInfoColumn.ID
        )

        private val USER_INFO_STORE_URL_QUERY_PROJECTION = arrayOf(
            UserInfoColumn.STORE_URL
        )

        /**
         * Used for both auth-domain query types whatever projection the caller passes.
         */
        private val USER_AUTH_DOMAIN_QUERY_PROJECTION = arrayOf(
            UserAuthDomainColumn.ID, UserAuthDomainColumn.USER_INFO, AUTH_DOMAIN
        )

        /**
         * Must list the same columns in the same order as the SELECT in GET_SSO_TOKENS, because
         * the copy into a MatrixCursor reads the raw cursor by position and names columns from
         * this array.
         */
        private val SSO_TOKENS_QUERY_PROJECTION = arrayOf(
            AUTH_DOMAIN,
            UserAuthDomainColumn.USER_INFO,
            UserInfoColumn.STORE_URL, UserInfoColumn.DISPLAY_NAME,
            TokensColumn.REALM, TokensColumn.SERVICE_HINT_URL, TokensColumn.CHALLENGE, TokensColumn.TOKEN,
            OIDCTokenColumn.OIDC_CLIENT_ID, OIDCTokenColumn.OIDC_SCOPE, OIDCTokenColumn.OIDC_DATA
        )

        /**
         * Gives one row for each pairing of a primary AmlData row, a UserInfoData row for the
         * store and an OidcData row that share the same auth-domain id. For example, one primary
         * token, one store row and two OIDC rows give two rows, and no OIDC rows give one row
         * whose OIDC columns are null. The single ? is bound to the store URL.
         */
        internal const val GET_SSO_TOKENS = " Select " +

            // Auth Domain
            "UserDomainData.$AUTH_DOMAIN, " +
            "UserDomainData.${UserAuthDomainColumn.USER_INFO}, " +

            // Store Information
            "UserInfoData.${UserInfoColumn.STORE_URL}, " +
            "UserInfoData.${UserInfoColumn.DISPLAY_NAME}, " +

            // Refresh Token
            "AmlData.${TokensColumn.REALM}, " +
            "AmlData.${TokensColumn.SERVICE_HINT_URL}, " +
            "AmlData.${TokensColumn.CHALLENGE}, " +
            "AmlData.${TokensColumn.TOKEN}, " +

            // OIDC Token record fields
            "OidcData.${OIDCTokenColumn.OIDC_CLIENT_ID}, " +
            "OidcData.${OIDCTokenColumn.OIDC_SCOPE}, " +
            "OidcData.${OIDCTokenColumn.OIDC_DATA} " +

            // Table names
            "FROM UserDomainData " +

            "INNER JOIN AmlData ON UserDomainData.${UserAuthDomainColumn.ID} = AmlData.${OIDCTokenColumn.USER_AUTH_ID} " +

            "INNER JOIN UserInfoData ON UserDomainData.${UserAuthDomainColumn.ID} = UserInfoData.${OIDCTokenColumn.USER_AUTH_ID} " +

            // OIDC token might not exist; keep this LEFT JOIN
            "LEFT JOIN OidcData ON UserDomainData.${UserAuthDomainColumn.ID} = OidcData.${OIDCTokenColumn.USER_AUTH_ID} " +

            // Only primary token ( amlData, OIDC token might not exist )
            "WHERE AmlData.${TokensColumn.TOKEN_TYPE} = 0 " +

            // Only the given store
            "AND UserInfoData.${UserInfoColumn.STORE_URL} = ?"


        /**
         * Log tag used by every log call in this provider.
         */
        var TAG: String = "TokenContentProvider"
            private set

        /**
         * Makes initUris run its body once per process. Later calls, even with a different package
         * name, change nothing.
         */
        @Volatile
        var areUrisInitialized = false

        /**
         * Logs the process name through the Koin logger, so Koin must already be started or the !!
         * throws, and then delegates to the package-name overload.
         */
        @Synchronized
        fun initUris(context: Context) {
            AMLKoinProvider.getKoin()!!.rootScope.get<Logger2>().logWarning(
                TAG,
                "!@ initUris for process : ${ProcessNameResolver.getProcessName(citrix.android.content.Context.getApplicationContext(context))}"
            )
            initUris(citrix.android.content.Context.getPackageName(context))
        }

        /**
         * Builds each public URI and registers its path in the shared matcher. The lock together
         * with the flag keeps concurrent callers from registering the paths twice.
         */
        @Synchronized
        fun initUris(packageName: String) {
            if (!areUrisInitialized) {
                AUTHORITY = String.format(TOKEN_AUTHORITY_FORMAT, packageName)

                TOKENS_URI = Uri.parse(String.format(TOKEN_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, TOKEN_PATH, TOKEN_TYPE)

                OIDC_URI = Uri.parse(String.format(OIDC_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, OIDC_PATH, OIDC_TYPE)

                URL_CHALLENGE_URI = Uri.parse(String.format(URL_CHALLENGE_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, URL_CHALLENGE_PATH, URL_CHALLENGE_TYPE)

                LOGOUT_URI = Uri.parse(String.format(LOGOUT_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, LOGOUT_PATH, LOGOUT_TYPE)

                AUTH_DOMAIN_CHANGED_URI =
                    Uri.parse(String.format(AUTH_DOMAIN_CHANGED_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, AUTH_DOMAIN_CHANGED_PATH, AUTH_DOMAIN_CHANGED_TYPE)

                CLEAN_DATABASE_URI =
                    Uri.parse(String.format(CLEAN_DATABASE_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, CLEAN_DATABASE_PATH, CLEAN_DATABASE_TYPE)

                SSO_TOKENS_URI =
                    Uri.parse(String.format(SSO_TOKENS_URI_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, SSO_TOKENS_PATH, SSO_TOKENS_TYPE)

                USER_INFO_URI = Uri.parse(String.format(USER_ACCOUNT_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_PATH, USER_INFO_TYPE)

                USER_AUTH_DOMAIN_URI = Uri.parse(String.format(USER_AUTH_DOMAIN_FORMAT, AUTHORITY))
                uriMatcher.addURI(AUTHORITY, USER_AUTH_DOMAIN_PATH, USER_AUTH_DOMAIN_TYPE)

                USER_AUTH_DOMAIN_UPDATE_DOMAIN_URI =
                    Uri.parse(String.format(USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    UPDATE_AUTH_DOMAIN_PATH,
                    USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE
                )

                USER_AUTH_DOMAIN_UPDATE_USER_URI =
                    Uri.parse(String.format(USER_AUTH_DOMAIN_UPDATE_USER_ID_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    UPDATE_USER_PATH,
                    USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE
                )

                USER_AUTH_DOMAIN_NO_USER_URI =
                    Uri.parse(String.format(USER_AUTH_DOMAIN_NO_USER_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    USER_AUTH_DOMAIN_NO_USER_PATH,
                    USER_AUTH_DOMAIN_NO_USER_TYPE
                )

                USER_INFO_GET_ACTIVE_USER_URI =
                    Uri.parse(String.format(USER_INFO_GET_ACTIVE_USER_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    USER_INFO_GET_ACTIVE_USER_PATH,
                    USER_INFO_GET_ACTIVE_USER_TYPE
                )

                USER_INFO_GET_ACTIVE_STORE_URI =
                    Uri.parse(String.format(USER_INFO_GET_ACTIVE_STORE_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    USER_INFO_GET_ACTIVE_STORE_PATH,
                    USER_INFO_GET_ACTIVE_STORE_TYPE
                )

                USER_INFO_UPDATE_ACTIVE_STORE_URI =
                    Uri.parse(String.format(USER_INFO_UPDATE_ACTIVE_STORE_FORMAT, AUTHORITY))
                uriMatcher.addURI(
                    AUTHORITY,
                    USER_INFO_UPDATE_ACTIVE_STORE_PATH,
                    USER_INFO_UPDATE_ACTIVE_STORE_TYPE
                )

                // Set only after every URI and matcher entry is in place. If a step throws, the
                // flag stays false and a later call retries.
                areUrisInitialized = true
            }
        }
    }

    /**
     * Column names of AmlData. TOKEN maps to "data", which isEncryptedColumn treats as ciphertext.
     */
    object TokensColumn {
        const val ID = "_id"
        const val USER_AUTH_ID = "userAuthId"
        const val REALM = "realm"
        const val SERVICE_HINT_URL = "service"
        const val CHALLENGE = "challenge"
        const val TOKEN = "data"
        const val TOKEN_TYPE = "tokenType"

        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * Column names of UrlChallengeData. Values here are stored and returned unencrypted.
     */
    object UrlChallengeColumn {
        const val ID = "_id"
        const val SERVICE_URL = "serviceUrl"
        const val CHALLENGE = "challenge"
    }

    /**
     * OIDC_DATA is the same "data" string as TokensColumn.TOKEN, so both are encrypted on insert
     * and decrypted on query.
     */
    object OIDCTokenColumn {
        const val ID = "_id"
        const val OIDC_CLIENT_ID = "clientId"
        const val OIDC_SCOPE = "scope"
        const val USER_AUTH_ID = "userAuthId"
        const val OIDC_DATA = "data"

        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
    }

    /**
     * Column names of UserInfoData. USER_AUTH_ID holds the _id of a UserDomainData row.
     */
    object UserInfoColumn {
        const val ID = "_id"
        const val USER_AUTH_ID = "userAuthId"
        const val DISPLAY_NAME = "displayName"
        const val STORE_URL = "storeUrl"
        const val IS_ACTIVE_USER = "isActiveUser"
        const val IS_ACTIVE_STORE = "isActiveStore"
        const val EXTRA1 = "extra1"
        const val EXTRA2 = "extra2"
        const val EXTRA3 = "extra3"
    }

    /**
     * USER_INFO is the "userId" column of UserDomainData and also the key insert reads to get the
     * caller's user id.
     */
    object UserAuthDomainColumn {
        const val ID = "_id"
        const val USER_INFO = "userId"
        const val AUTH_DOMAIN_URL = "authDomain"
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * The order matters: Koin must be started before initDependencies reads from it, and dbUtils
     * must exist before initUris can get the package name.
     */
    override fun ctx_onCreate(): Boolean {
        // Init Koin with application context
        AMLKoinProvider.initKoinWithContext(citrix.android.content.Context.getApplicationContext(citrix.android.content.ContentProvider.getContext(this)))

        // Init Dependencies
        initDependencies()

        // The !! throws if the resolver returns no package name, which would fail provider
        // creation.
        initUris(dbUtils.getPackageName(citrix.android.content.ContentProvider.getContext(this))!!)

        logger.logWarning(
            TAG,
            "!@ provider oncreate for process : ${ProcessNameResolver.getProcessName(citrix.android.content.Context.getApplicationContext(
                citrix.android.content.ContentProvider.getContext(
                    this
                )!!
            ))}"
        )
        
        return false
    }

    /**
     * Pulls all five collaborators from the Koin root scope. The database helper is not created
     * here; getDatabase builds it on first use.
     */
    private fun initDependencies() {
        dbUtils = getKoin().rootScope.get()
        logger = getKoin().rootScope.get()
        cryptoProvider = getKoin().rootScope.get()
        trustedAppsProvider = getKoin().rootScope.get()
        tokenProviderUtils = getKoin().rootScope.get()
    }

    /**
     * Returns the inserted URI with the new row id appended, or null when the caller is untrusted
     * or the URI is not one of the five insertable types.
     */
    override fun ctx_insert(uri: Uri, values: ContentValues?): Uri? {
        if (!isCallerTrusted(uri)) {
            logger.logError(TAG, "!@ caller not trusted to insert...")
            return null
        }

        logger.logWarning(TAG, "!@ caller  trusted to insert...")

        val db = getDatabase()

        val tableToChange: String
        val columnToEncrypt: String?
        var doUserInfoTask = false
        var doUserAuthTask = false
        // Token and OIDC inserts resolve the auth domain and write store info. User-info inserts
        // only resolve the auth domain. URL-challenge and auth-domain inserts go in as given.
        when (uriMatcher.match(uri)) {
            TOKEN_TYPE -> {
                tableToChange = TOKEN_TABLE
                columnToEncrypt = TokensColumn.TOKEN
                doUserInfoTask = true
                doUserAuthTask = true
            }
            OIDC_TYPE -> {
                tableToChange = OIDC_TABLE
                columnToEncrypt = OIDCTokenColumn.OIDC_DATA
                doUserInfoTask = true
                doUserAuthTask = true
            }
            URL_CHALLENGE_TYPE -> {
                tableToChange = URL_CHALLENGE_TABLE
                columnToEncrypt = null
            }
            USER_AUTH_DOMAIN_TYPE -> {
                tableToChange = USER_AUTH_DOMAIN_TABLE
                columnToEncrypt = null
            }
            USER_INFO_TYPE -> {
                tableToChange = USER_INFO_TABLE
                columnToEncrypt = null
                doUserAuthTask = true
            }
            NO_MATCH -> {
                logger.logError(TAG, "!@ unexpected uri " + uriMatcher.match(uri) + "...")
                return null
            }
            else -> return null
        }

        // Read before the keys are stripped so that the auth-domain lookup, the new-row insert and
        // updateActiveUser all use the same value.
        var userId = values?.getAsString(UserAuthDomainColumn.USER_INFO)

        if (userId.isNullOrEmpty()) {
            userId = DUMMY_USER_ID
        }

        // Example: {userId u1, authDomain d2, oldAuthDomain d1} finds the (d1, u1) row, say id 7,
        // renames its domain to d2 and puts userAuthId 7 into the values.
        if (doUserAuthTask) {
            val authInfo = values?.getAsString(USER_AUTH_INFO)
            val userAuthDomain = values?.getAsString(AUTH_DOMAIN)

            // Runs only when the caller gave no userAuthId but did give an auth domain. Otherwise
            // the values keep whatever userAuthId they already had.
            if (authInfo.isNullOrEmpty() && !userAuthDomain.isNullOrEmpty()) {
                // auth domain details for the user is not present, so insert/fetch it
                // so that userAuthId will be available for current user
                val authDomainValues = ContentValues()
                val oldAuthDomain = values?.getAsString(OLD_AUTH_DOMAIN)
                val newAuthDomain = values?.getAsString(AUTH_DOMAIN)

                var resultUserAuthInfoRowId: Int

                authDomainValues.put(AUTH_DOMAIN, newAuthDomain)

                // Moving the existing row keeps its _id, so tokens and store rows that point at it
                // stay attached under the new domain.
                if (!oldAuthDomain.isNullOrEmpty()) {
                    // old auth domain is present, so move the stored record to the new auth domain
                    resultUserAuthInfoRowId = fetchUserAuthInfo(userId, oldAuthDomain)
                    // If no row exists for the old domain, nothing is renamed and the code below
                    // inserts a fresh row for the new domain.
                    if (resultUserAuthInfoRowId != NO_MATCH) {
                        db.update(
                            USER_AUTH_DOMAIN_TABLE,
                            authDomainValues,
                            UserAuthDomainColumn.ID + " =?",
                            arrayOf(resultUserAuthInfoRowId.toString())
                        )
                    }
                } else {
                    // when old auth domain is not available, use new auth domain
                    // to fetch user auth info
                    resultUserAuthInfoRowId = fetchUserAuthInfo(userId, newAuthDomain!!)
                }

                // These routing keys are not columns of AmlData, OidcData or UserInfoData, so
                // leaving them in would make the final insert fail.
                values?.remove(AUTH_DOMAIN)
                values?.remove(UserAuthDomainColumn.USER_INFO)
                values?.remove(OLD_AUTH_DOMAIN)

                // Creates the parent row with the new domain and the user id and uses its row id
                // as userAuthId.
                if (resultUserAuthInfoRowId == NO_MATCH) {
                    authDomainValues.put(UserAuthDomainColumn.USER_INFO, userId)
                    resultUserAuthInfoRowId = db.insert(USER_AUTH_DOMAIN_TABLE, null, authDomainValues).toInt()
                }

                // Stored as an Int here. The store-info step below reads it back with getAsString.
                values?.put(UserInfoColumn.USER_AUTH_ID, resultUserAuthInfoRowId)
            }
        }

        val storeUrlValue = values?.getAsString(STORE_URL_VALUE)

        // Only token and OIDC inserts that carry a store URL write a UserInfoData row and touch
        // the active flags.
        if (doUserInfoTask && !storeUrlValue.isNullOrEmpty()) {
            // get the user related info from current values so that rest of the
            // fields can be removed from the value set (values)
            //
            // as user info has only these 4 fields
            val storeUrl = values?.getAsString(UserInfoColumn.STORE_URL)
            val isUserActive = values?.getAsString(UserInfoColumn.IS_ACTIVE_USER)
            val isStoreActive = values?.getAsString(UserInfoColumn.IS_ACTIVE_STORE)
            // Either the id resolved above or the one the caller supplied.
            val userAuthId = values?.getAsString(UserInfoColumn.USER_AUTH_ID)

            // update user info table first
            val userInfoValues = ContentValues()
            userInfoValues.put(UserInfoColumn.STORE_URL, storeUrl)
            userInfoValues.put(UserInfoColumn.IS_ACTIVE_STORE, isStoreActive)
            userInfoValues.put(UserInfoColumn.IS_ACTIVE_USER, isUserActive)
            userInfoValues.put(UserInfoColumn.USER_AUTH_ID, userAuthId)

            // A matching (userAuthId, storeUrl) row is replaced through the table's ON CONFLICT
            // REPLACE rule.
            db.insert(USER_INFO_TABLE, null, userInfoValues)

            values?.remove(UserInfoColumn.STORE_URL)
            values?.remove(UserInfoColumn.IS_ACTIVE_USER)
            values?.remove(UserInfoColumn.IS_ACTIVE_STORE)

            // The order marks all of this user's store rows active as user, marks every row with
            // this store URL active, and then clears the store flag on rows with any other URL.
            // For stores s1 and s2 with s2 just inserted, s2 ends up "1" and s1 "0".
            updateActiveUser(userId)
            updateActiveStore(storeUrl)
            updateInActiveStore(storeUrl)
        } else {
            values?.remove(UserInfoColumn.STORE_URL)
            values?.remove(UserInfoColumn.IS_ACTIVE_USER)
            values?.remove(UserInfoColumn.IS_ACTIVE_STORE)
        }

        // Only token and OIDC inserts name a column, and their payload is replaced with ciphertext
        // in the same ContentValues.
        if (!columnToEncrypt.isNullOrEmpty()) {
            encryptColumnData(columnToEncrypt, values)
        }

        // SQLiteDatabase.insert returns -1 on failure, which would give a URI ending in /-1.
        val rowId = db.insert(tableToChange, null, values)

        return ContentUris.withAppendedId(uri, rowId.toLong())
    }

    /**
     * Returns null for an untrusted caller or an unknown URI. Otherwise it returns a cursor,
     * decrypted for token, OIDC and SSO queries.
     */
    override fun ctx_query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        if (!isCallerTrusted(uri)) {
            logger.logError(TAG, "!@ caller not trusted to query...")
            return null
        }

        logger.logWarning(TAG, "!@ caller trusted to query..")

        val db = getDatabase()

        val queryBuilder = SQLiteQueryBuilder()
        val queryProjection: Array<String>?
        val table: String?

        val useRawQuery: Boolean

        val uriMatch = uriMatcher.match(uri)

        // Logs and returns null before any table is chosen.
        if (uriMatch == NO_MATCH) {
            logger.logError(TAG, "!@ unexpected uri " + uriMatcher.match(uri) + "...")
            return null
        }

        when {
            uriMatch == USER_INFO_GET_ACTIVE_STORE_TYPE -> {
                queryProjection = USER_INFO_STORE_URL_QUERY_PROJECTION
                table = USER_INFO_TABLE
                useRawQuery = false
            }
            uriMatch == URL_CHALLENGE_TYPE -> {
                queryProjection = URL_CHALLENGE_QUERY_PROJECTION
                table = URL_CHALLENGE_TABLE
                useRawQuery = false
            }
            // The raw join ignores the caller's projection, selection and sortOrder. selectionArgs
            // must hold exactly one value, the store URL.
            uriMatch == SSO_TOKENS_TYPE -> {
                queryProjection = SSO_TOKENS_QUERY_PROJECTION
                table = null
                useRawQuery = true
            }
            else -> {
                useRawQuery = false

                // Token and user-info queries honour a caller projection. OIDC and auth-domain
                // queries always use their fixed projection.
                when (uriMatcher.match(uri)) {
                    TOKEN_TYPE -> {
                        queryProjection = projection ?: TOKEN_QUERY_PROJECTION
                        table = TOKEN_TABLE
                    }
                    OIDC_TYPE -> {
                        queryProjection = OIDC_QUERY_PROJECTION
                        table = OIDC_TABLE
                    }
                    USER_INFO_TYPE -> {
                        queryProjection = projection ?: USER_INFO_QUERY_PROJECTION
                        table = USER_INFO_TABLE
                    }
                    // Both auth-domain URIs run the same query, and the caller's selection alone
                    // decides which rows come back.
                    USER_AUTH_DOMAIN_TYPE, USER_AUTH_DOMAIN_NO_USER_TYPE -> {
                        queryProjection = USER_AUTH_DOMAIN_QUERY_PROJECTION
                        table = USER_AUTH_DOMAIN_TABLE
                    }
                    else -> return null
                }
            }
        }

        // Execute either rawQuery with a join or regular builder query method
        var cursor = if (useRawQuery) {
            // The SQL text is fixed. Only the bound argument comes from the caller.
            db.rawQuery(
                GET_SSO_TOKENS, // Pass the SQL query
                selectionArgs // Pass the arguments for the WHERE clause (e.g., the 'store' URL)
            )
        } else {
            // Builder queries pass the caller's selection and arguments straight through, with no
            // grouping or having clause.
            queryBuilder.tables = table
            queryBuilder.query(
                db,
                queryProjection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
            )
        }

        // Decrypt the data returned in the cursor from the query
        if (!isDecryptedData(uriMatch)) {
            // URIs listed in isDecryptedData get the cursor exactly as SQLite produced it. Token,
            // OIDC and SSO token results go through decryption into a copied cursor.
            cursor = getDecryptedDataInMatrixCursor(cursor, queryProjection)
        }

        return cursor
    }

    /**
     * Copies every row of the source into a new cursor whose columns follow queryProjection,
     * decrypting values in columns named "data", and closes the source. Reading by index assumes the
     * source columns come in projection order. An empty source is returned as it is, and a null
     * value becomes an empty string.
     */
    private fun getDecryptedDataInMatrixCursor(cursor: Cursor,
                                               queryProjection: Array<String>?): Cursor {
        // Decrypt the data returned in the cursor from the query
        var matrixCursor = cursor
        // A MatrixCursor is built only when at least one row exists.
        if (cursor.moveToFirst()) {
            matrixCursor = MatrixCursor(queryProjection)

            do {
            var rowBuilder: Array<String?> = emptyArray()
            if (queryProjection != null) {
                for (columnProjectionIndex in queryProjection.indices) {
                    val columnName = queryProjection[columnProjectionIndex]
                    // getString returns null for a NULL column, such as OIDC columns with no match
                    // in the LEFT JOIN, and null values are not passed to decrypt.
                    var columnValue: String? = cursor.getString(columnProjectionIndex)
                    if (isEncryptedColumn(columnName) && columnValue != null)
                        columnValue = cryptoProvider.decrypt(columnValue)

                    // Replacing null with "" means callers read an empty string instead of null
                    // for missing values.
                    rowBuilder += columnValue ?: ""
                }
            } else {
                // With no projection, only the first column is kept and decrypted.
                rowBuilder += cryptoProvider.decrypt(cursor.getString(0))
            }
            matrixCursor.addRow(rowBuilder)
            } while (cursor.moveToNext())
            // The source is closed only after its rows are copied. An empty source goes back to
            // the caller still open.
            cursor.close()
        }
        return matrixCursor
    }

    /**
     * Returns the number of rows changed, or -1 for an untrusted caller. Any URI other than the
     * three update types throws UnsupportedOperationException.
     */
    override fun ctx_update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        if (!isCallerTrusted(uri)) {
            logger.logError(TAG, "!@ caller not trusted to update...")
            return -1
        }

        logger.logWarning(TAG, "!@ caller trusted to update..")

        val db = getDatabase()

        val rowsChanged: Int
        val tableToChange: String = when (uriMatcher.match(uri)) {
            USER_AUTH_DOMAIN_UPDATE_USER_ID_TYPE -> {
                USER_AUTH_DOMAIN_TABLE
            }
            USER_AUTH_DOMAIN_UPDATE_AUTH_DOMAIN_TYPE -> {
                // Dropping userId means this URI can change the domain of a row but never reassign
                // its user.
                values?.remove(UserAuthDomainColumn.USER_INFO)
                USER_AUTH_DOMAIN_TABLE
            }
            USER_INFO_UPDATE_ACTIVE_STORE_TYPE -> {
                // The first selection argument is taken as the store URL. Rows for every other
                // store are set inactive before the caller's values, selection and arguments are
                // applied to UserInfoData.
                val storeUrl = selectionArgs?.get(0)
                if (!storeUrl.isNullOrEmpty()) {
                    updateInActiveStore(storeUrl)
                }
                USER_INFO_TABLE
            }
            else -> {
                throw UnsupportedOperationException()
            }
        }
        rowsChanged = db.update(tableToChange, values, selection, selectionArgs)

        return rowsChanged
    }

    /**
     * Returns the rows deleted directly. An untrusted caller and an unknown URI both get 0.
     */
    override fun ctx_delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        if (isCallerTrusted(uri)) {
            logger.logWarning(TAG, "!@ caller trusted to delete..")
            val db = getDatabase()
            var rowsDeleted: Int
            val tableToChange: String

            return when (uriMatcher.match(uri)) {

                LOGOUT_TYPE -> {
                    // Logout by store URL: collect the auth-domain ids of rows for that store,
                    // then delete those parent rows so the cascade removes their tokens, OIDC data
                    // and store rows.
                    val ids: MutableList<String> = ArrayList()

                    val qb = SQLiteQueryBuilder()
                    qb.tables = USER_INFO_TABLE
                    // Only the first selection argument is used, as the store URL. The caller's
                    // selection string is ignored.
                    val resultUserInfoCursor = qb.query(
                        db,
                        arrayOf(UserInfoColumn.USER_AUTH_ID),
                        "${UserInfoColumn.STORE_URL} =? ",
                        arrayOf(selectionArgs?.get(0)),
                        null,
                        null,
                        null
                    )
                    resultUserInfoCursor.use {
                        while (it != null && it.moveToNext()) {
                            ids.add(it.getInt(0).toString())
                        }
                    }

                    // URL challenges are cleared on every logout, even when no user row matches
                    // the store.
                    rowsDeleted = db.delete(URL_CHALLENGE_TABLE, null, null)
                    if (ids.size > 0) {
                        tableToChange = USER_AUTH_DOMAIN_TABLE
                        // The IN list has one placeholder per collected id. Example: ids ["3",
                        // "7"] delete UserDomainData rows 3 and 7 and, through the cascade, every
                        // row that references them.
                        rowsDeleted+=db.delete(
                            tableToChange,
                            "${UserAuthDomainColumn.ID} IN (" + tokenProviderUtils.buildPlaceholders(ids.size) + ")",
                            ids.toTypedArray()
                        )

                        // The logout notice goes out only when some auth-domain rows were actually
                        // removed.
                        onAppLoggedOut(selectionArgs?.get(0))
                    }
                    rowsDeleted
                }
                // Deletes every auth-domain row for the domain given as the first selection
                // argument, so all users under it lose their dependent rows, and clears URL
                // challenges.
                AUTH_DOMAIN_CHANGED_TYPE -> {
                    val changeAuthDomainValue = selectionArgs?.get(0)
                    rowsDeleted = db.delete(
                        USER_AUTH_DOMAIN_TABLE,
                        AUTH_DOMAIN + " =? ",
                        arrayOf(changeAuthDomainValue)
                    )

                    rowsDeleted+=db.delete(URL_CHALLENGE_TABLE, null, null)

                    rowsDeleted
                }

                // With no where clause, every UserDomainData row is deleted, and the cascade
                // removes each row that references them.
                CLEAN_DATABASE_TYPE -> {
                    rowsDeleted = db.delete(
                        USER_AUTH_DOMAIN_TABLE,
                        null,
                        null
                    )
                    rowsDeleted+=db.delete(URL_CHALLENGE_TABLE, null, null)
                    rowsDeleted
                }
                // The generic deletes pass the caller's selection through, and a null selection
                // deletes every row of the table.
                TOKEN_TYPE -> {
                    tableToChange = TOKEN_TABLE
                    db.delete(tableToChange, selection, selectionArgs)
                }
                OIDC_TYPE -> {
                    tableToChange = OIDC_TABLE
                    db.delete(tableToChange, selection, selectionArgs)
                }
                URL_CHALLENGE_TYPE -> {
                    tableToChange = URL_CHALLENGE_TABLE
                    db.delete(tableToChange, selection, selectionArgs)
                }
                USER_INFO_TYPE -> {
                    tableToChange = USER_INFO_TABLE
                    db.delete(tableToChange, selection, selectionArgs)
                }
                USER_AUTH_DOMAIN_TYPE -> {
                    tableToChange = USER_AUTH_DOMAIN_TABLE
                    db.delete(tableToChange, selection, selectionArgs)
                }
                else -> {
                    logger.logError(TAG, "!@ unexpected uri " + uriMatcher.match(uri) + "  \n " + uri + "...")
                    0
                }
            }
        } else {
            logger.logError(
                TAG,
                "!@ caller not trusted to delete..."
            )
        }
        return 0
    }

    /**
     * Used only by onAppLoggedOut, to decide whether to notify.
     */
    private val callingPackageLocal: String?
        get() = try {
            // getCallingPackage may throw SecurityException; fall back to the calling uid
            callingPackage
        } catch (se: SecurityException) {
            PackageManager.getNameForUid(citrix.android.content.Context.getPackageManager(citrix.android.content.ContentProvider.getContext(this)), Binder.getCallingUid())
        }

    /**
     * Opens the database lazily under a lock and checks the field again inside the lock, so only
     * one helper and one connection are created. writableDatabase runs onConfigure, and onCreate
     * or onUpgrade where needed.
     */
    private fun getDatabase(): SQLiteDatabase {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    val dbName: String? = dbUtils.resolveDatabaseName(DATABASE_NAME)

                    tokenDbHelper = TokenDBHelper(
                        citrix.android.content.ContentProvider.getContext(this),
                        dbName, DATABASE_VERSION
                    )
                    database = tokenDbHelper.writableDatabase
                }
            }
        }

        return database!!
    }

    /**
     * Both constants are the string "data", so any projected column with that name is decrypted.
     * For example, a token query with projection ["realm", "data"] decrypts only the second
     * column.
     */
    private fun isEncryptedColumn(columnName: String): Boolean {
        return when (columnName) {
            TokensColumn.TOKEN,

                OIDCTokenColumn.OIDC_DATA -> {
                true
            }
            else -> false
        }
    }

    /**
     * A new query type that is not listed here goes through the copy-and-decrypt path.
     */
    private fun isDecryptedData(uriMatch: Int): Boolean = when (uriMatch) {

        USER_INFO_TYPE,
        USER_AUTH_DOMAIN_TYPE,
        USER_AUTH_DOMAIN_NO_USER_TYPE,
        URL_CHALLENGE_TYPE,
        USER_INFO_GET_ACTIVE_STORE_TYPE -> {
            true
        }
        else -> {
            false
        }
    }

    /**
     * The column must be present with a String value, or the cast throws. The caller's
     * ContentValues is changed in place.
     */
    private fun encryptColumnData(columnName: String, values: ContentValues?) {
        val valueToEncrypt = values?.get(columnName) as String
        val encryptedValue = cryptoProvider.encrypt(valueToEncrypt)
        values?.put(columnName, encryptedValue)
    }

    /**
     * Trust is decided per URI by the checker. A SecurityException from reading the calling
     * package switches to the uid-based lookup.
     */
    private fun isCallerTrusted(uri: Uri): Boolean {
        return try {
            val callingPackageName = callingPackage
            logger.logWarning(
                TAG,
                "!@ callingPackage isCallerTrusted $callingPackageName"
            )
            trustedAppsProvider.isTrustedCaller(citrix.android.content.ContentProvider.getContext(this), uri, callingPackageName)
        } catch (se: SecurityException) {
            logger.logError(
                TAG,
                "!@@ SecurityException in callingPackage... $se"
            )
            isCallerTrustedUsingUid(uri)
        }
    }

    /**
     * Returns false when the uid lookup also throws SecurityException.
     */
    private fun isCallerTrustedUsingUid(uri: Uri): Boolean {
         try {
            val callingPackageName = PackageManager.getNameForUid(citrix.android.content.Context.getPackageManager(citrix.android.content.ContentProvider.getContext(this)), Binder.getCallingUid())
            logger.logWarning(
                TAG,
                "!@ callingPackage isCallerTrustedUsingUid $callingPackageName"
            )

             return trustedAppsProvider.isTrustedCaller(citrix.android.content.ContentProvider.getContext(this), uri, callingPackageName)
        } catch (se: SecurityException) {
            logger.logError(
                TAG,
                "!@ SecurityException in callingPackage... $se"
            )

            return false
        }
    }

    /**
     * Example: with storeUrl s2, rows whose storeUrl is s1 get isActiveStore "0" and rows for s2
     * are left unchanged.
     */
    private fun updateInActiveStore(storeUrl: String?) {
        val userInfoValues = ContentValues()
        userInfoValues.put(UserInfoColumn.IS_ACTIVE_STORE, INACTIVE_STORE)
        getDatabase().update(USER_INFO_TABLE, userInfoValues,
            "${UserInfoColumn.STORE_URL} !=?", arrayOf(storeUrl))
    }

    /**
     * Sets isActiveUser "1" on every store row tied to any of the user's auth-domain ids. Rows of
     * other users keep their current flag.
     */
    private fun updateActiveUser(userId: String) {
        val ids = fetchAuthIdList(userId)
        if (ids.size > 0) {
            val userInfoValues = ContentValues()
            userInfoValues.put(UserInfoColumn.IS_ACTIVE_USER, ACTIVE_USER)
            getDatabase().update(
                USER_INFO_TABLE, userInfoValues,
                "${UserInfoColumn.USER_AUTH_ID} IN ( " +
                        "${tokenProviderUtils.buildPlaceholders(ids.size)} )", ids.toTypedArray()
            )
        }
    }

    /**
     * Marks every row with this store URL active, whichever user it belongs to.
     */
    private fun updateActiveStore(storeUrl: String?) {
        val userInfoValues = ContentValues()
        userInfoValues.put(UserInfoColumn.IS_ACTIVE_STORE, ACTIVE_STORE)
        getDatabase().update(
            USER_INFO_TABLE, userInfoValues,
            "${UserInfoColumn.STORE_URL} =?", arrayOf(storeUrl)
        )
    }

    /**
     * Notifies the client dependency only when the logout came from another package, after a 500
     * ms pause on the calling thread. Any exception is logged and swallowed so the delete still
     * returns its count.
     */
    private fun onAppLoggedOut(storeUrl: String?) {
        try {
            if (!trustedAppsProvider.isOwnPackage(citrix.android.content.ContentProvider.getContext(this), callingPackageLocal)) {
                Thread.sleep(500)
                getKoin().rootScope.get<IAMLClientDependency>(named("amlClientDependencyWrapper"))
                    .onLoggedOut(storeUrl)
            }
        } catch (e: Exception){
            logger.logError(TAG,"!@ exception while calling onAppLoggedOut... $e")
        }
    }

    /**
     * The unique (authDomain, userId) constraint allows at most one row, and its _id is returned.
     * NO_MATCH means no row was found.
     */
    private fun fetchUserAuthInfo(userId: String, authDomain: String): Int {
        val whereArgs = arrayOf(authDomain, userId)

        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE

        queryBuilder.query(
            getDatabase(),
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.AUTH_DOMAIN_URL} =? AND ${UserAuthDomainColumn.USER_INFO} =?",
            whereArgs
            ,
            null,
            null,
            null
        )
            .use { authCursor ->
                if (authCursor != null && authCursor.moveToFirst()) {
                    return authCursor.getInt(0)
                }
            }
        return NO_MATCH
    }

    /**
     * Collects the _id of each auth-domain row for the user across all domains, as strings ready
     * to bind to an IN list. The list is empty when none exist.
     */
    private fun fetchAuthIdList(userId: String): ArrayList<String> {
        val ids = ArrayList<String>()

        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = USER_AUTH_DOMAIN_TABLE
        queryBuilder.query(
            getDatabase(),
            arrayOf(UserAuthDomainColumn.ID),
            "${UserAuthDomainColumn.USER_INFO} =?",
            arrayOf(userId),
            null,
            null,
            null
        )
            .use {
                while (it != null && it.moveToNext()) {
                    ids.add(it.getInt(0).toString())
                }
            }

        return ids
    }


    /**
     * Opens the named database at the given version and creates or upgrades the five tables.
     */
    class TokenDBHelper(context: Context?, databaseName: String?, databaseVersion: Int) :
        SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

        /**
         * Foreign keys are off by default in SQLite. Enabling them on every open is what makes the
         * ON DELETE CASCADE rules remove dependent rows.
         */
        override fun onConfigure(db : SQLiteDatabase?  ) {
            super.onConfigure(db)
            db?.setForeignKeyConstraintsEnabled(true)
        }

        /**
         * Creation order does not matter here, since SQLite checks foreign keys when rows change,
         * not when tables are created.
         */
        override fun onCreate(db: SQLiteDatabase) {
            createTable(db, CREATE_DSAUTH_TOKEN_TABLE)
            createTable(db, CREATE_OIDC_TOKEN_TABLE)
            createTable(db, CREATE_URL_CHALLENGE_TABLE)
            createTable(db, CREATE_USER_INFO_TABLE)
            createTable(db, CREATE_USER_AUTH_INFO_TABLE)
        }

        /**
         * Example: an install at version 1 opened with version 2 gains UrlChallengeData, and the
         * other tables are kept as they are.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when {
                oldVersion<newVersion -> {
                    if (oldVersion < 2) {
                        createTable(db, CREATE_URL_CHALLENGE_TABLE)
                    }
                }
            }
        }

        /**
         * Runs one CREATE TABLE statement. It throws if the table already exists.
         */
        private fun createTable(
            db: SQLiteDatabase,
            createTableSQLString: String
        ) {
            db.execSQL(createTableSQLString)
        }
    }
}
