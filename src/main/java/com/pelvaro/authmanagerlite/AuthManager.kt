/*
 * AuthManager resolves its collaborators lazily from Koin and passes token, store info, auth type
 * and logout calls on to them. Before a token request or logout, it records a base URL in a Koin
 * property, but only if none is set yet. Token results come back in one of two ways: blocking
 * until the stream's last emission, or subscribed on the IO scheduler and delivered to a callback.
 * Store URL reads and updates go through the store info provider.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.accesstokendb.RefreshTokenRepository
import com.pelvaro.authmanagerlite.authtoken.AuthRequestFactory
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenRequester
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.sso.AuthDomainChangedService
import com.pelvaro.authmanagerlite.sso.CleanDatabaseService
import com.pelvaro.authmanagerlite.sso.LogoutService
import com.pelvaro.authmanagerlite.sso.OfflineLogoutService
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoProvider
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler

import java.net.MalformedURLException
import java.net.URL

import org.koin.core.qualifier.named

/**
 * Entry point for token requests, store info and store logout.
 */
class AuthManager: AMLKoinComponent {

    /**
     * The asynchronous calls subscribe on this named IO scheduler, so the repository work starts
     * off the caller's thread.
     */
    private val scheduler by lazy {
        this.getKoin().get<Scheduler>(qualifier = named("schedulerIO"))
    }

    private val dsAuthUtils by lazy {
        this.getKoin().get<AuthRequestFactory>()
    }

    private val secondaryTokenRepository by lazy {
        this.getKoin().get<TokenRequester>()
    }

    private val userInfoRepository by lazy {
        this.getKoin().get<StoreInfoProvider>(qualifier = named("userInfoRepositoryName"))
    }

    private val ctxStoreSdkHelper by lazy {
        this.getKoin().get<AuthTypeResolver>()
    }

    private val oAuthTokenRepository by lazy {
        this.getKoin().get<RefreshTokenRepository>()
    }

    // Sets the retrofit base url only once, from the first url seen.
    private fun configureBaseUrl(url: URL?) {
        if (getProperty<String?>("retrofitBaseUrl") == null) {
            setProperty("retrofitBaseUrl", dsAuthUtils.toBaseUrl(url!!))
        }
    }

    private fun setBaseUrl(url: String) {
        // A malformed store URL falls back to the fixed default address, so a base URL is still
        // recorded before the service call that follows.
        try {
            configureBaseUrl(citrix.java.net.URL.createObject(url))
        } catch (e: MalformedURLException) {
            configureBaseUrl(citrix.java.net.URL.createObject("https://www.vendor.example"))
        }
    }

    fun requestToken(tokenRequest: TokenRequestParams): Result<RequestTokenResponse>? {
        configureBaseUrl(tokenRequest.url)
        // blockingLast holds the calling thread until the stream completes, then returns its final
        // emission. An error in the stream is rethrown here instead of being returned as a Result.
        return secondaryTokenRepository.requestTokenForced(tokenRequest).blockingLast()
    }

    fun fetchActiveStoreUrl(): String? {
        return userInfoRepository.observeStoreUrlSource().blockingLast()
    }

    /**
     * Requests a token asynchronously and delivers the result to [tokenResponseCallback].
     * [forceShowSSO] is true by default; flows that need otherwise have to pass false explicitly.
     */
    fun requestTokenAsync(
        tokenRequest: TokenRequestParams,
        tokenResponseCallback: TokenResponseCallback,
        forceShowSSO: Boolean = true
    ) {
        configureBaseUrl(tokenRequest.url)
        // Every emission reaches the callback. A stream error is wrapped in Result.Failure, so the
        // callback receives failures as results rather than as exceptions.
        secondaryTokenRepository.requestTokenForced(tokenRequest, forceShowSSO).subscribeOn(scheduler).subscribe(
            { result ->
                tokenResponseCallback.onTokenFetchResponse(result)
            },
            { t -> tokenResponseCallback.onTokenFetchResponse(Result.Failure(t)) }
        )
    }

    fun fetchActiveStore(activeStoreCallback: ActiveStoreCallback) {
        // Any error from the source is reported to the callback as an empty store URL.
        userInfoRepository
            .observeStoreUrlSource()
            .subscribeOn(scheduler)
            .subscribe(
                { storeUrl -> activeStoreCallback.onStoreUrlFetchResponse(storeUrl!!) },
                { activeStoreCallback.onStoreUrlFetchResponse("") }
            )
    }

    /**
     * Schedules logout Job for passed service url.
     */
    fun logout(storeUrl: String) {
        // Records the base URL, if none is set yet, before the logout job for this store is
        // scheduled.
        setBaseUrl(storeUrl)
        LogoutService.deleteForService(storeUrl)
    }

    fun fetchStoreAuthType(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback
    ) {
        ctxStoreSdkHelper.fetchAuthType(url, ctxStoreAuthTypeCallback)
    }

    fun requestTokenSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse>? {
        configureBaseUrl(tokenRequest.url)
        // This calls requestToken rather than requestTokenForced as requestToken does, but it also
        // blocks for the stream's last emission.
        return secondaryTokenRepository.requestToken(tokenRequest).blockingLast()
    }

    @Deprecated("This is just to support legacy.")
    fun getStoreInfo(): StoreInfo? {
        return userInfoRepository.currentStoreInfo()
    }

    /**
     * Schedules logout Job for passed service url.
     */
    fun offlineLogout(storeUrl: String) {
        // Uses the same base URL step as logout, then hands the store to the offline logout
        // service.
        setBaseUrl(storeUrl)
        OfflineLogoutService.deleteForService(storeUrl)
    }

    fun observeStoreInfo(): Observable<StoreInfo> {
        return userInfoRepository.observeStoreInfoSource()
    }

    fun onAuthDomainChanged(
        oldAuthDomain: String
    ) {
        // Only the old domain is passed on; this method does not record a base URL.
        AuthDomainChangedService.deleteAuthDomainForSelf(oldAuthDomain)
    }

    fun isStoreActive(storeUrl: String): Boolean {
        // Answered by the refresh token repository for this store URL.
        return oAuthTokenRepository.hasValidToken(storeUrl)
    }

    fun hasSsoTokens(ssoTokens: String): Boolean {
        return userInfoRepository.isStoreSaved(ssoTokens)
    }

    fun cleanDatabase() {
        CleanDatabaseService.cleanDatabaseForSelf()
    }

    fun removeStoreInfo(storeUrl: String) {
        // The update runs when the Completable is subscribed on the IO scheduler. This method
        // therefore returns before the store URL changes and reports nothing back to the caller.
        Completable.create {
            userInfoRepository.updateStoreUrl(storeUrl)
        }
            .subscribeOn(scheduler)
            .subscribe()
    }

    fun supportsAuthType(authType: String): Boolean {
        // Both auth type queries are answered by the resolved AuthTypeResolver.
        return ctxStoreSdkHelper.isCipdsAuthType(authType)
    }

    fun resolveAuthType(url: String): String {
        return ctxStoreSdkHelper.getAuthTypeName(url)
    }

    fun getStoreUrlFor(storeUrl: String): String? {
        return userInfoRepository.lookupStoreUrl(storeUrl)
    }
}
