package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.accesstokendb.OIDCDiscoveryEndpointNetworkDataSource
import com.pelvaro.authmanagerlite.accesstokendb.OidcDiscoveryRepository
import com.pelvaro.authmanagerlite.oidc.PKCECodeVerifierUtil
import org.koin.core.module.Module

// Here is where we add our own classes which we want Koin to take care of for us
object FactoryModule : (Module) -> Unit {
    override fun invoke(p1: Module) {
        with(p1) {
            // Factory gives each injection a new instance; no reader, manager or writer is reused
            // between injections.
            factory { OIDCDiscoveryEndpointNetworkDataSource() }
            factory { OidcDiscoveryRepository() }
            factory { PKCECodeVerifierUtil() }
        }
    }
}
