/*
 * Gives BaseTokenPostJob an INSERT of postTokenUtils.toAccountValues output at the v1/oidc content
 * path, logged under the OAuthService tag.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyOAuthToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "OAuthService"

    override val logTag: String get() {
        return serviceName
    }

    override val contentUri: String get() {
        return "v1/oidc"
    }

    override fun buildContentValues(data: Array<String?>?): ContentValues? {
        return postTokenUtils.toAccountValues(data)
    }

    override val operation: BaseTokenPostJob.PostOperation get() {
        return BaseTokenPostJob.PostOperation.INSERT
    }

    /**
     * Any read throws UnsupportedOperationException, because this job defines no selection.
     */
    override val selection: String get() {
        throw UnsupportedOperationException("selection not supported.")
    }
}
