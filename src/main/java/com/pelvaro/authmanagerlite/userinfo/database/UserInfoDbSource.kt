/*
 * Reads and writes the active store URL and its access token through the AuthStorage bound under
 * the name userInfoDBHelperName. The store URL is kept as the storage's session id, and
 * observeStoreInfo chains onto observeStoreUrl to look up the token by that URL before emitting a
 * StoreInfo. Each observable emits one value and then completes, or fails with NoDataError when
 * nothing is stored, and the storage is read only when it is subscribed to.
 */
package com.pelvaro.authmanagerlite.userinfo.database

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.NoDataError
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.StoreInfo
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import com.pelvaro.authmanagerlite.userinfo.contracts.StoreInfoSource
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class UserInfoDbSource : AMLKoinComponent, StoreInfoSource {

    private val userInfoDbOperationHelperImpl by inject<AuthStorage>(named("userInfoDBHelperName"))

    private val logger by inject<Logger2>()

    private val tag = "UserInfoDbSource"

    override fun observeStoreUrl(): Observable<String> {
        return Observable.create { emitter ->
            val storeUrl = userInfoDbOperationHelperImpl.getSessionId()
            // A null session id and an empty one both count as no active store.
            if (!storeUrl.isNullOrEmpty()) {
                logger.logWarning(tag, "!@ Found active store in db ...")

                emitter.onNext(storeUrl)
                emitter.onComplete()
            } else {
                logger.logInfo(tag, "!@ No active store in db ...")

                // tryOnError only delivers the error if the subscriber is still active, and does
                // not route it to the global handler after disposal.
                emitter.tryOnError(NoDataError())
            }
        }
    }

    override fun setStoreUrl(url: String) {
        userInfoDbOperationHelperImpl.setSessionId(url)
    }

    override fun observeStoreInfo(): Observable<StoreInfo> {
        // When no URL is stored, the NoDataError passes straight through, so the token lookup
        // never runs.
        return observeStoreUrl().flatMap { storeUrl ->
            Observable.create<StoreInfo> { emitter ->
                val accessToken = userInfoDbOperationHelperImpl.getStoredValue(storeUrl)
                // Only null is rejected here, so an empty token still yields a StoreInfo.
                if (accessToken != null) {
                    emitter.onNext(StoreInfo(storeUrl, accessToken))
                    emitter.onComplete()
                } else {
                    logger.logInfo(tag, "!@ No active store with auth domain in db ...")
                    emitter.tryOnError(NoDataError())
                }
            }

        }

    }

    /**
     * The given URL is used as the key for the preference lookup.
     */
    override fun getStoreUrl(storeUrl: String): String? {
        return userInfoDbOperationHelperImpl.getPreferenceValue(storeUrl)
    }

    override fun getStoreInfo(): StoreInfo? {
        throw UnsupportedOperationException("Not supported...")
    }

}
