/*
 * Holds the query parameters of an OIDC authorize redirect and checks them against an expected
 * state.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2

data class OIDCAuthorizeQueryParams(
    val code: String?,
    val state: String?,
    val scope : String?,
    val error: String?): AMLKoinComponent {
    private val logger: Logger2 by getKoin().rootScope.inject()
    private val tag = "OIDCAuthorizeQueryParams"

    /**
     * Returns true only when error is null, code is non-null and state equals serverState. Each
     * call logs these inputs at warning level, whatever the result.
     */
    fun matchesState(serverState: String) : Boolean {
        val success = (error == null && code != null && state != null && serverState == state)
        logger.logWarning(tag, "!@ code null? ${code == null} , error $error, state ? ${serverState == state} ")
        return success
    }
}
