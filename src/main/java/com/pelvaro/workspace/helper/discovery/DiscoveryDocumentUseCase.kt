/*
 * Wraps the discovery-document lookup as an ObservableTask whose createObservable hands the
 * parameters straight to a Koin-supplied IDiscoveryRepository and returns that Observable
 * unchanged.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ObservableTask
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

class DiscoveryDocumentUseCase : ObservableTask<DiscoveryDocumentParams, DiscoveryDocumentResult>() {

    /**
     * Resolved lazily by the "discoveryRepositoryName" qualifier, so that named binding must exist
     * before the first call.
     */
    private val repository: IDiscoveryRepository by inject(named("discoveryRepositoryName"))

    override fun createObservable(param: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        return repository.getUrl(param)
    }

}
