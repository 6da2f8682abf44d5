/*
 * A static Java-facing facade over the AuthManager in the SDK's Koin graph. Each method hands its
 * arguments to one controller method and returns that method's result or lets it report through a
 * callback. The controller is injected lazily, so the first call that reaches it needs the
 * container that getKoin resolves to be set up, normally by AMLModule.init. CustomTabBinder.bind
 * runs once, when the object is first loaded.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.authtoken.contracts.TokenResponseCallback
import com.pelvaro.authmanagerlite.customtab.CustomTabBinder
import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import io.reactivex.Observable
import java.net.MalformedURLException
import java.net.URISyntaxException
import org.koin.core.inject

object TokenProviderService : AMLKoinComponent {
    /**
     * The controller is resolved on first access through getKoin(). That is the SDK's own Koin
     * when AMLKoinProvider has one, and the global Koin otherwise.
     */
    private val tokenProviderController: AuthManager by inject()

    /**
     * This runs on the first access to any member, before the lazy controller is resolved.
     */
    init {
        CustomTabBinder.bind()
    }

    @JvmStatic
    fun cleanDatabase() {
        tokenProviderController.cleanDatabase()
    }

    /**
     * logout and offlineLogout take the same store url and differ only in which controller method
     * they call.
     */
    @JvmStatic
    fun logout(storeUrl: String) {
        tokenProviderController.logout(storeUrl)
    }

    @JvmStatic
    fun offlineLogout(storeUrl: String) {
        tokenProviderController.offlineLogout(storeUrl)
    }

    @JvmStatic
    fun onAuthDomainChanged(oldAuthDomain: String) {
        tokenProviderController.onAuthDomainChanged(oldAuthDomain)
    }

    /**
     * The declared exceptions let Java callers catch URL and URI parsing failures. The token
     * itself arrives through the callback, not as a return value.
     */
    @JvmStatic
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun getTokenForRequestAsync(
        tokenRequest: TokenRequestParams,
        tokenResponseCallback: TokenResponseCallback
    ) {
        tokenProviderController.requestTokenAsync(
            tokenRequest = tokenRequest,
            tokenResponseCallback = tokenResponseCallback
        )
    }

    /**
     * API to get access token in offline mode async.
     * @param tokenRequest [TokenRequestParams]
     * @param tokenResponseCallback [TokenResponseCallback]
     */
    @JvmStatic
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun getTokenForRequestOfflineAsync(
        tokenRequest: TokenRequestParams,
        tokenResponseCallback: TokenResponseCallback
    ) {
        // Same call as getTokenForRequestAsync except forceShowSSO = false; the online variant relies
        // on the controller's default for it.
        tokenProviderController.requestTokenAsync(
            tokenRequest = tokenRequest,
            tokenResponseCallback = tokenResponseCallback,
            forceShowSSO = false,
        )
    }

    /**
     * This is the blocking form. Both the Result and the response inside it are nullable, so
     * callers must check both.
     */
    @JvmStatic
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun getTokenForRequestSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse?>? =
        tokenProviderController.requestToken(tokenRequest = tokenRequest)


    /**
     * @deprecated This is just to support legacy. Newer implementations call TokenProviderService#getActiveStoreInfo
     */
    @JvmStatic
    @Deprecated("This is just to support legacy. Newer implementations call TokenProviderService#getActiveStoreInfo")
    fun getActiveStoreInfoFromCWALegacy(): StoreInfo? {
        // Returns a single snapshot or null, whereas getActiveStoreInfo returns an Observable from
        // the controller.
        return tokenProviderController.getStoreInfo()
    }

    @JvmStatic
    fun getActiveStoreInfo(): Observable<StoreInfo> {
        return tokenProviderController.observeStoreInfo()
    }

    @JvmStatic
    fun getSSOTokens(storeUrl: String): String? {
        return tokenProviderController.getStoreUrlFor(storeUrl)
    }

    @JvmStatic
    fun setSSOTokens(ssoTokens: String): Boolean {
        return tokenProviderController.hasSsoTokens(ssoTokens)
    }

    @JvmStatic
    fun setActiveStoreUrl(storeUrl: String) {
        tokenProviderController.removeStoreInfo(storeUrl)
    }

    @JvmStatic
    fun getActiveStoreUrlSync(): String? {
        // This is the blocking form. getActiveStoreUrlAsync delivers its result through
        // ActiveStoreCallback instead.
        return tokenProviderController.fetchActiveStoreUrl()
    }

    @JvmStatic
    fun getActiveStoreUrlAsync(activeStoreCallback: ActiveStoreCallback) {
        tokenProviderController.fetchActiveStore(activeStoreCallback = activeStoreCallback)
    }

    @JvmStatic
    fun isLLTEnabledAndCached(storeUrl: String): Boolean {
        return tokenProviderController.isStoreActive(storeUrl)
    }

    @JvmStatic
    fun isAuthTypeSupported(type: String): Boolean {
        return tokenProviderController.supportsAuthType(type)
    }

    /**
     * This is the blocking form, with a non-null String result. The async variant below reports
     * through CtxStoreAuthTypeCallback.
     */
    @JvmStatic
    fun getAuthTypeForStoreUrl(url: String): String {
        return tokenProviderController.resolveAuthType(url)
    }

    @JvmStatic
    fun getAuthTypeForStoreUrlAsync(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        tokenProviderController.fetchStoreAuthType(url, ctxStoreAuthTypeCallback)
    }

    /**
     * This is a temporary api for sharefile token generation, which replaces scheme http with https in
     * service hint url, so as to generate the right token for the service
     */
    @Deprecated(
        message = "This  is a temporary api for sharefile token generation, which replaces scheme http with https in service hint url, " +
                "so as togenerate the right token for the service",
        replaceWith = ReplaceWith("getTokenForRequestSync(tokenRequest: TokenRequestParams)")
    )
    /**
     * Calls requestTokenSync, whereas getTokenForRequestSync, named in ReplaceWith, calls
     * requestToken. A migration therefore switches which controller method runs.
     */
    @JvmStatic
    @Throws(MalformedURLException::class, URISyntaxException::class)
    fun getTokenForRequestWithSanitizedAuthChallengeSync(tokenRequest: TokenRequestParams): Result<RequestTokenResponse?>? =
        tokenProviderController.requestTokenSync(tokenRequest)
}
