/*
 * Gives BaseTokenPostJob an INSERT of postTokenUtils.toTokenValues output at the v1/token content
 * path, logged under the DSAuthService tag.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyDSAuthToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "DSAuthService"

    override val logTag: String get() {
        return serviceName
    }

    override val contentUri: String get() {
        return "v1/token"
    }

    override fun buildContentValues(data: Array<String?>?): ContentValues? {
        return postTokenUtils.toTokenValues(data)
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
