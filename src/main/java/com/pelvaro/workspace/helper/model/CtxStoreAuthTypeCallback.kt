/*
 * Callback receiving an auth-type fetch outcome, success or failure, wrapped in Result.
 */
package com.pelvaro.workspace.helper.model

interface CtxStoreAuthTypeCallback {
    fun onAuthTypeFetched(ctxStoreAuthType: Result<CtxStoreAuthType>)
}
