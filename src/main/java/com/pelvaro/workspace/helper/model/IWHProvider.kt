package com.pelvaro.workspace.helper.model

/**
 * The sync call's declared type is Result.Success, so it can never return Failure, FailureResponse
 * or Cancelled. The async calls deliver results only through their callbacks.
 */
interface IWHProvider {

    /**
     * API to get the authentication type from store URL.
     *
     * @param url - Store URL
     */
    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType>

    /**
     * API to get the authentication type happens in async manner.
     *
     * @param url                - Store URL
     * @param ctxStoreAuthTypeCallback - Receives the authentication type
     */
    fun authenticationTypeForStoreAsync(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback
    )


    /**
     * API to get the discovery document from server for a given URL.
     *
     * @param url  - Discovery url
     * @param ctxStoreDiscoveryCallback - Receives the discovery document
     */
    fun doStoreDiscoveryForStoreURL(
        url: String,
        ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback
    )
}
