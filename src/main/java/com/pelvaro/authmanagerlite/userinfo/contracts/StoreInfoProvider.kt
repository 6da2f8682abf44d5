/*
 * Contract offering the store URL and StoreInfo both as RxJava Observable streams and as direct
 * lookups, plus a URL setter and a saved-store check.
 */
package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo

import io.reactivex.Observable

interface StoreInfoProvider {
    fun observeStoreUrlSource(): Observable<String>
    fun updateStoreUrl(storeUrl: String)

    fun observeStoreInfoSource(): Observable<StoreInfo>
    fun lookupStoreUrl(url: String): String?
    fun currentStoreInfo(): StoreInfo?
    fun isStoreSaved(storeUrl: String): Boolean

}
