package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

/**
 * Inserts account values at v1/oidc. getSelection throws, so the operation must be one that never
 * asks for a selection.
 */
class CopyOAuthToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "OAuthService"

    override fun getLogTag(): String {
        return serviceName
    }

    override fun getContentUri(): String {
        return "v1/oidc"
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toAccountValues(data)
    }

    override fun getOperation(): BaseTokenPostJob.PostOperation {
        return BaseTokenPostJob.PostOperation.INSERT
    }

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }
}
