/*
 * Gives callers OIDC discovery and moves the blocking network request onto the scheduler
 * registered under "schedulerIO".
 */
package com.pelvaro.authmanagerlite.accesstokendb

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint
import com.pelvaro.authmanagerlite.data.model.OidcEndpointParams
import io.reactivex.Observable
import io.reactivex.Scheduler
import org.koin.core.qualifier.named

class OidcDiscoveryRepository : AMLKoinComponent {

    private val oidcNetworkDataSource: OIDCDiscoveryEndpointNetworkDataSource by getKoin().rootScope.inject()
    private val scheduler: Scheduler by getKoin().rootScope.inject(named("schedulerIO"))

    fun discover(oidcEndpointParams: OidcEndpointParams): Observable<OidcDiscoveryEndpoint> {
        // subscribeOn makes the synchronous execute() run on that scheduler. Results also arrive
        // there unless the caller adds observeOn.
        return oidcNetworkDataSource.discover(oidcEndpointParams).subscribeOn(scheduler)
    }
}
