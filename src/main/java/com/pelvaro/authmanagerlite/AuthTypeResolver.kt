/*
 * Looks up a store URL's authentication type through WHProviderService, either through a callback
 * or synchronously, and narrows it to CIPDSAUTH or UNDEFINED.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.workspace.helper.WHProviderService
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback

class AuthTypeResolver : AMLKoinComponent {
    
    fun fetchAuthType(url: String, ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback) {
        WHProviderService.authenticationTypeForStoreAsync(url, ctxStoreAuthTypeCallback)
    }
    
    /**
     * Compares against the enum name, the same form that getAuthTypeName returns.
     */
    fun isCipdsAuthType(type: String) = type == CtxStoreAuthType.CIPDSAUTH.name

    fun getAuthTypeName(url: String): String {
        val ctxStoreAuthType = WHProviderService.authenticationTypeForStoreSync(url).data

        // Any value other than CIPDSAUTH, including null data, becomes UNDEFINED, so callers only
        // ever see these two names.
        return when (ctxStoreAuthType) {
            CtxStoreAuthType.CIPDSAUTH -> CtxStoreAuthType.CIPDSAUTH
            else -> CtxStoreAuthType.UNDEFINED
        }.name
    }
}
