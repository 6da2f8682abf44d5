package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

/**
 * Inserts user detail values at v1/userdetail. getSelection throws, so the operation must be one
 * that never asks for a selection.
 */
class CopyUserInfoToTrustedAppsService: BaseTokenPostJob() {

    private val serviceName = "UserInfoService"

    override fun getLogTag(): String {
        return serviceName
    }

    override fun getContentUri(): String {
        return "v1/userdetail"
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toStoreValues(data)
    }

    override fun getOperation(): BaseTokenPostJob.PostOperation {
        return BaseTokenPostJob.PostOperation.INSERT
    }

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }
}
