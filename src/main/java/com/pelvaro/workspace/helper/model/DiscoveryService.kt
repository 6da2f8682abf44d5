/*
 * Models one discovered store with mutable fields that default to empty strings, so an instance
 * may be incomplete until it is checked.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryService(
    var storeId: String = "",
    var storeName: String = "",
    var url: String = "",
    var type: String = "",
    var storeGuid: String = "",
    var customerId: String = ""
) {

    /**
     * Every field must be non-empty, and type must equal STORE_TYPE exactly, case included.
     */
    fun isValid(): Boolean = storeId.isNotEmpty()
            && storeName.isNotEmpty()
            && url.isNotEmpty()
            && storeGuid.isNotEmpty()
            && customerId.isNotEmpty()
            && type == STORE_TYPE

    companion object {
        const val STORE_NAME = "Store"
        const val STORE_TYPE = "Store"
    }
}
