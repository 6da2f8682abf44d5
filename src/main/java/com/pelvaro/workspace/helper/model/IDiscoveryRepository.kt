/*
 * Repeats IDiscoveryDataSource's two calls with identical signatures as the repository-level
 * contract.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

internal interface IDiscoveryRepository {

    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult>
    fun getUrlHeader(url: String): Observable<String>

}
