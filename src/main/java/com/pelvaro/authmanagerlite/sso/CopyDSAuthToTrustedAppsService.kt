package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

/**
 * Inserts token values at v1/token. getSelection throws, so the operation must be one that never
 * asks for a selection.
 */
class CopyDSAuthToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "DSAuthService"

    override fun getLogTag(): String {
        return serviceName
    }

    override fun getContentUri(): String {
        return "v1/token"
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toTokenValues(data)
    }

    override fun getOperation(): BaseTokenPostJob.PostOperation {
        return BaseTokenPostJob.PostOperation.INSERT
    }

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }
}
