/*
 * Splits an authorization callback URI into its code, state, scope and error query values and
 * bundles them into an OIDCAuthorizeQueryParams; any parameter absent from the URI is passed on as
 * null.
 */
package com.pelvaro.authmanagerlite.data.parser

import android.net.Uri
import com.pelvaro.authmanagerlite.data.model.OIDCAuthorizeQueryParams

class AuthCallbackUriParser {
    private val codeParam = "code"
    private val stateParam = "state"
    private val scopeParam = "scope"
    private val errorParam = "error"

    fun parse(uriData: String): OIDCAuthorizeQueryParams {
        val uri = Uri.parse(uriData)
        val code = uri.getQueryParameter(codeParam)
        val state = uri.getQueryParameter(stateParam)
        val scope = uri.getQueryParameter(scopeParam)
        val error = uri.getQueryParameter(errorParam)

        return OIDCAuthorizeQueryParams(code, state, scope, error)
    }
}
