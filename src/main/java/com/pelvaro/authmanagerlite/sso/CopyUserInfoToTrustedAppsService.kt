/*
 * Gives BaseTokenPostJob an INSERT of postTokenUtils.toStoreValues output at the v1/userdetail
 * content path, logged under the UserInfoService tag.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyUserInfoToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "UserInfoService"

    override val logTag: String get() {
        return serviceName
    }

    override val contentUri: String get() {
        return "v1/userdetail"
    }

    override fun buildContentValues(data: Array<String?>?): ContentValues? {
        return postTokenUtils.toStoreValues(data)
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
