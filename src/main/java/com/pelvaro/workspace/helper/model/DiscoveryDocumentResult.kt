/*
 * Mutable holder pairing a discovery service with an optional document and storefront instance,
 * both defaulting to null.
 */
package com.pelvaro.workspace.helper.model

data class DiscoveryDocumentResult(
    var discoveryService: DiscoveryService = DiscoveryService(),
    var ctxStoreDiscoveryDocument: CtxStoreDiscoveryDocument? = null,
    var storeFrontInstance: String?= null)
