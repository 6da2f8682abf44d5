/*
 * Looks up the active store from trusted apps over IPC and persists its URL locally. Both observe
 * methods return cold Observables that, on subscription, ask each trusted package in turn through
 * SsoContentClient, stop at the first non-null answer, save the URL through setStoreUrl, and then
 * emit once and complete. If no package answers, they signal NoDataError instead. getStoreInfo
 * reads synchronously from the client, and getStoreUrl always throws.
 */
package com.pelvaro.authmanagerlite.userinfo.database

import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.sso.SsoContentClient
import com.pelvaro.authmanagerlite.sso.TrustedAppChecker
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoSource
import io.reactivex.Observable
import org.koin.core.qualifier.named

class UserInfoIpcDataSource : AMLKoinComponent, StoreInfoSource {
    private val tag = "UserInfoIPCDataSource"

    // dependencies are resolved lazily from the root scope on first use
    private val rootScope = getKoin().rootScope
    private val logger by lazy { rootScope.get<Logger2>() }
    private val context by lazy { rootScope.get<Context>() }
    private val trustedAppsProvider by lazy { rootScope.get<TrustedAppChecker>() }
    private val ssoUtils by lazy { rootScope.get<SsoContentClient>() }
    private val userInfoDbOperationHelper by lazy {rootScope.get<AuthStorage>(named("userInfoDBHelperName")) }

    override fun observeStoreUrl(): Observable<String> {
        logger.logWarning(tag, "!@ triggering ipc data source...")

        // The lookup runs again for every subscriber, while the warning above is logged when the
        // method is called, even if nothing subscribes.
        return Observable.create { emitter ->
            val storeUrl = trustedAppsProvider
                .getTrustedPackages(context)
                .firstNotNullOfOrNull {
                    logger.logWarning(tag, "!@ fetching from app $it")
                        ssoUtils.getActiveStoreUrl(
                            it,
                            "v1/userdetail/activeStore"
                        )
                    }

            if (storeUrl != null) {
                // The URL is saved before emitting, so storage is already updated when downstream
                // receives the value.
                setStoreUrl(storeUrl)
                emitter.onNext(storeUrl)
                emitter.onComplete()
            } else {
                // tryOnError does not raise an undeliverable error if the subscriber has already
                // disposed.
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun setStoreUrl(url: String) {
        // The URL is stored through setSessionId of the named AuthStorage.
        userInfoDbOperationHelper.setSessionId(url)
    }

    override fun observeStoreInfo(): Observable<StoreInfo> {
        logger.logWarning(tag, "!@ getActiveStoreInfo triggering ipc data source...")

        return Observable.create<StoreInfo> { emitter ->
            val storeInfo = trustedAppsProvider
                .getTrustedPackages(context)
                .firstNotNullOfOrNull {
                    logger.logWarning(tag, "!@ fetching from app $it")
                    ssoUtils.fetchActiveStoreInfo(
                            it,
                            "v1/userdetail/activeStore"
                        )
                }

            if (storeInfo != null) {
                // Only storeUrl is persisted; the other StoreInfo fields are just emitted.
                setStoreUrl(storeInfo.storeUrl)
                emitter.onNext(storeInfo)
                emitter.onComplete()
            } else {
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun getStoreUrl(storeUrl: String): String? {
        throw UnsupportedOperationException("Not supported...")
    }

    override fun getStoreInfo(): StoreInfo? {
        // This runs synchronously, without iterating trusted apps or persisting anything.
        return ssoUtils.getActiveStoreInfo()
    }
}
