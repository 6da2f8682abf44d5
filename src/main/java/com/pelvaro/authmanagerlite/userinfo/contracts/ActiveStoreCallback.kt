/*
 * Callback contract delivering a fetched store URL string to its receiver.
 */
package com.pelvaro.authmanagerlite.userinfo.contracts

interface ActiveStoreCallback {
    fun onStoreUrlFetchResponse(storeUrl: String)
}
