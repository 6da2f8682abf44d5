/*
 * Pairs a store URL with an optional auth domain, which may be null.
 */
package com.pelvaro.authmanagerlite.data.model

data class StoreInfo(val storeUrl: String, val authDomain: String?)
