/*
 * Answers discovery lookups by forwarding each call to a network data source fetched from Koin by
 * name. getUrl logs first and getUrlHeader does not. Neither adds caching or mapping, so callers
 * get the data source's own Observables.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.WHKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class DiscoveryRepository : WHKoinComponent, IDiscoveryRepository {

    /**
     * Lazy named lookup, resolved on first use rather than at construction.
     */
    private val networkDataSource: IDiscoveryDataSource by inject(named("discoveryNetworkDataSourceName"))
    private val logger: Logger2 by inject()
    private val logTag = "DiscoveryRepository"

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        // Runs when getUrl is called, before any subscription, so it logs even if the result is
        // never subscribed.
        logger.logInfo(logTag, "Getting requested url from repo")
        return networkDataSource.getUrl(discoveryDocumentParams)
    }

    override fun getUrlHeader(url: String): Observable<String> {
        return networkDataSource.getUrlHeader(url)
    }

}
