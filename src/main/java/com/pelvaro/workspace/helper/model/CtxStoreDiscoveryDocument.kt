/*
 * Discovery data holding a main endpoint, an auth endpoint and services.
 */
package com.pelvaro.workspace.helper.model

data class CtxStoreDiscoveryDocument (
    var endPoint: String = "",
    var authEndpoint: String = "",
    var listOfServices: List<DiscoveryDocumentService> = listOf()
) {
    /**
     * True only when both endpoints are non-empty; the service list is not checked.
     */
    fun isValid(): Boolean{
      return endPoint.isNotEmpty() && authEndpoint.isNotEmpty()
    }
}
