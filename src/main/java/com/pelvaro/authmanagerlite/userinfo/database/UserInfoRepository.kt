/*
 * Turns an SSO tokens JSON string into stored tokens, and exposes the store URL and store info
 * through two injected sources. isStoreSaved parses the SSOTokens JSON and saveTokens decodes its
 * challenge. savePrimaryTokenFromChallenge then builds the request parameters and stores the
 * primary token, and only after that succeeds is the OAuth token parsed and saved. JSON and URL
 * parse failures are logged and returned as false rather than thrown. Store observers prefer the
 * database source and switch to the IPC source when its stream errors, while currentStoreInfo
 * reads only the IPC source.
 */
package com.pelvaro.authmanagerlite.userinfo.database

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authtoken.contracts.OidcTokenService
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.SSOTokens
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams
import com.pelvaro.authmanagerlite.accesstokendb.RefreshTokenRepository
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoSource
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.net.MalformedURLException
import org.koin.core.qualifier.named

class UserInfoRepository : AMLKoinComponent, StoreInfoProvider {
    private val logTag = "UserInfoRepository"

    /**
     * The root scope is read eagerly at construction, while every dependency below resolves lazily
     * on first access.
     */
    private val rootScope = getKoin().rootScope

    /**
     * The two StoreInfoSource bindings differ only by their qualifier names, so swapping the names
     * swaps which source is primary and which is the fallback.
     */
    private val dbDataSource by lazy { rootScope.get<StoreInfoSource>(named("userInfoDbDataSourceName")) }

    private val ipcDataSource by lazy { rootScope.get<StoreInfoSource>(named("userInfoIpcDataSourceName")) }

    private val gson by lazy { rootScope.get<Gson>() }
    private val dsAuthPrimaryTokenRepository by lazy { rootScope.get<OidcTokenService>() }
    private val oAuthTokenRepository by lazy { rootScope.get<RefreshTokenRepository>() }
    private val logger by lazy { rootScope.get<Logger2>() }

    private fun storeOAuthToken(oAuthToken: OAuthToken, sSOTokens: SSOTokens) {
        // Bundles the parsed OAuth token with the user, store URL, auth domain, client id and
        // scope from the same SSOTokens before it is handed to the refresh token repository.
        val oidcDbDataParams =
            OIDCDbDataParams(
                sSOTokens.userId,
                sSOTokens.storeUrl,
                sSOTokens.authDomain,
                sSOTokens.clientId,
                sSOTokens.scope,
                oAuthToken
            )
        logger.logInfo(logTag, "Saving oAuth token from SSOTokensString")
        oAuthTokenRepository.saveOidcDbParam(oidcDbDataParams)
    }

    /**
     * The result reflects only the primary-token step, so a failure while handling the OAuth token
     * is logged but never changes the returned value.
     */
    private fun saveTokens(sSOTokens: SSOTokens): Boolean {
        val authChallenge = try {
            gson.fromJson(sSOTokens.challenge, AuthChallenge::class.java)
        } catch (e: JsonSyntaxException) {
            logger.logError(logTag, "!@ jsonSyntaxException while parsing authChallenge")
            return false
        }
        var successfullySavedChallenge = false
        // Gson yields null for blank challenge text, in which case nothing is saved and false is
        // returned.
        if (authChallenge != null) {
            successfullySavedChallenge = savePrimaryTokenFromChallenge(authChallenge, sSOTokens)
        }
        // For example, if the challenge and primary token both save but oauthToken is empty, this
        // returns true with only the primary token stored.
        if (successfullySavedChallenge && sSOTokens.oauthToken.isNotEmpty()) {
            parseOAuthToken(sSOTokens)
        }
        return successfullySavedChallenge
    }

    private fun savePrimaryTokenFromChallenge(authChallenge: AuthChallenge, sSOTokens: SSOTokens): Boolean {
        // The service URL must parse before the primary token JSON is even read, so a malformed
        // URL returns false with nothing saved.
        val requestParamInternal = try {
            RequestParamInternal(
                citrix.java.net.URL.createObject(sSOTokens.serviceUrl),
                sSOTokens.storeUrl,
                authChallenge,
                sSOTokens.userId,
                null,
                TokenType.PRIMARY
            )
        } catch (e: MalformedURLException) {
            logger.logError(logTag, "!@ malformedUrlException while parsing ssoTokens for serviceUrl")
            return false
        }

        val parsedPrimaryToken = try {
            gson.fromJson(sSOTokens.primaryToken, RequestTokenResponse::class.java)
        } catch (e: JsonSyntaxException) {
            logger.logError(logTag, "!@ jsonSyntaxException while parsing primary token")
            return false
        }
        if (parsedPrimaryToken != null) {
            return storePrimaryToken(requestParamInternal, parsedPrimaryToken)
        }
        return false
    }

    private fun storePrimaryToken(
        requestParamInternal: RequestParamInternal,
        parsedPrimaryToken: RequestTokenResponse
    ): Boolean {
        logger.logInfo(logTag, "Saving primary token from SSOTokensString")
        // The outcome of saveToken is not checked, so this method returns true whenever it is
        // reached.
        dsAuthPrimaryTokenRepository.saveToken(requestParamInternal, parsedPrimaryToken)
        return true
    }

    private fun parseOAuthToken(sSOTokens: SSOTokens) {
        // Unlike the other parsers, a syntax error here becomes null and is swallowed, leaving the
        // caller's result unchanged.
        val parsedOAuthToken = try {
            gson.fromJson(sSOTokens.oauthToken, OAuthToken::class.java)
        } catch (e: JsonSyntaxException) {
            logger.logError(logTag, "!@ jsonSyntaxException while parsing oAuth token")
            null
        }
        if (parsedOAuthToken != null) {
            storeOAuthToken(parsedOAuthToken, sSOTokens)
        }
    }

    override fun observeStoreUrlSource(): Observable<String> {
        return observeActiveStoreUrlWithFallback()
    }

    override fun updateStoreUrl(url: String) {
        dbDataSource.setStoreUrl(url)
    }

    override fun observeStoreInfoSource(): Observable<StoreInfo> {
        // The switch to the IPC stream happens only when the database stream errors, so any values
        // the database already emitted stay delivered.
        return dbDataSource.observeStoreInfo().onErrorResumeNext(Function<Throwable, Observable<StoreInfo>> {
            ipcDataSource.observeStoreInfo()
        })
    }

    override fun lookupStoreUrl(storeUrl: String): String? {
        return dbDataSource.getStoreUrl(storeUrl)
    }

    override fun currentStoreInfo(): StoreInfo? {
        // Reads the IPC source directly, with no database lookup and no fallback.
        return ipcDataSource.getStoreInfo()
    }

    override fun isStoreSaved(ssoTokensString: String): Boolean {
        // A malformed JSON string, a null parse or any failure in the primary-token step all
        // return false.
        val parsedSsoTokens = try {
            gson.fromJson(ssoTokensString, SSOTokens::class.java)
        } catch (e: JsonSyntaxException) {
            logger.logError(logTag, "!@ jsonSyntaxException while parsing ssoTokens")
            return false
        }
        if (parsedSsoTokens != null) {
            return saveTokens(parsedSsoTokens)
        } else {
            return false
        }
    }

    /**
     * @return Observe active store url from the database source, falling back to the IPC source
     * if the database source fails.
     */
    fun observeActiveStoreUrlWithFallback(): Observable<String> {
        // On a database error this resumes with the IPC chain, which has its own fallback, so
        // subscribers never receive an error from either source.
        return dbDataSource.observeStoreUrl().onErrorResumeNext(Function<Throwable, Observable<String>> {
            observeIpcActiveStoreUrl()
        })
    }

    /**
     * @return Observe the active store URL from the IPC source; empty if that source fails.
     */
    fun observeIpcActiveStoreUrl(): Observable<String>{
        return ipcDataSource.observeStoreUrl().onErrorResumeNext(Function<Throwable, Observable<String>>
        { Observable.just("") })
    }
}
