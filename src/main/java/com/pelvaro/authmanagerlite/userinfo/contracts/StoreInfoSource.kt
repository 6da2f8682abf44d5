/*
 * Contract for a store URL and StoreInfo source: Observable streams, a URL setter, and nullable
 * direct getters, one keyed by referrer.
 */
package com.pelvaro.authmanagerlite.userinfo.contracts

import com.pelvaro.authmanagerlite.data.model.StoreInfo

import io.reactivex.Observable

interface StoreInfoSource {

    fun observeStoreUrl(): Observable<String>

    fun setStoreUrl(storeUrl: String)

    fun observeStoreInfo(): Observable<StoreInfo>

    fun getStoreUrl(referrer: String): String?

    fun getStoreInfo(): StoreInfo?
}
