/*
 * Fetches an OIDC discovery document over the network and emits it, parsed, through an Observable.
 * The request sits inside Observable.create, so nothing is sent until someone subscribes, and it
 * runs on the subscribing thread. A 200 response emits one parsed endpoint and then completes. A
 * non-200 code, or an AMLException, ends the stream with an error instead.
 */
package com.pelvaro.authmanagerlite.accesstokendb

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.common.exceptions.UnexpectedResponseCode
import com.pelvaro.authmanagerlite.data.model.OidcDiscoveryEndpoint
import com.pelvaro.authmanagerlite.data.model.OidcEndpointParams
import com.pelvaro.authmanagerlite.data.parser.OidcDiscoveryParser
import com.pelvaro.authmanagerlite.network.ApiClient
import io.reactivex.Observable

class OIDCDiscoveryEndpointNetworkDataSource : AMLKoinComponent {

    private val tag = "OIDCNwDataSource"

    private val networkTokenProvider: ApiClient by getKoin().rootScope.inject()
    private val logger: Logger2 by getKoin().rootScope.inject()

    fun discover(oidcEndpointParams: OidcEndpointParams): Observable<OidcDiscoveryEndpoint> {
        return Observable.create { e ->
            try {
                // execute() is synchronous, so this blocks whichever thread performs the
                // subscription until the response arrives.
                val result = networkTokenProvider.service.getRequest(
                    oidcEndpointParams.oidcEndpointUrl
                ).execute()
                if (result.code() == 200) {
                    // Only HTTP 200 carries a discovery document to parse
                    e.onNext(OidcDiscoveryParser(result.body()?.string()).parseValidated())
                    e.onComplete()
                } else {
                    logger.logError(tag, "Unexpected response type from server ${result.code()}")
                    // tryOnError signals the error only if the downstream has not already
                    // disposed. If it has, the error is dropped rather than sent to the global
                    // error handler.
                    e.tryOnError(UnexpectedResponseCode(result.code()))
                }
            } catch (ex: AMLException) {
                logger.logError(tag, "Error parsing oidc discovery endpoints $ex")
                e.tryOnError(ex)
            }
        }
    }
}
