/*
 * Callback receiving a fetched discovery document, or the failure, wrapped in Result.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreDiscoveryDocumentCallback {
    fun onDiscoveryDocumentFetched(ctxStoreDiscoveryDocument: Result<CtxStoreDiscoveryDocument>)
}
