/*
 * Declares the discovery lookups a data source must provide, each returned as an RxJava
 * Observable.
 */
package com.pelvaro.workspace.helper.model

import io.reactivex.Observable

internal interface IDiscoveryDataSource {

    fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult>
    fun getUrlHeader(url: String): Observable<String>

}
