/*
 * Gives Java callers static entry points that forward store discovery and authentication type
 * lookups to an IWHProvider taken from Koin.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import org.koin.core.inject

object WHProviderService: WHKoinComponent {
    /**
     * Resolved lazily through WHKoinComponent.getKoin, so the first call needs WHModule.init to
     * have run. The provider found then is kept for the object's lifetime.
     */
    private val whProvider: IWHProvider by inject()

    @JvmStatic
    fun doStoreDiscoveryForStoreURL(
        url: String,
        ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback
    ) = whProvider.doStoreDiscoveryForStoreURL(url, ctxStoreDiscoveryCallback)

    @JvmStatic
    fun authenticationTypeForStoreAsync(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback
    ) = whProvider.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)

    /**
     * This is the blocking variant, and its declared return type is Success only.
     */
    @JvmStatic
    fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType> =
        whProvider.authenticationTypeForStoreSync(url)
}
