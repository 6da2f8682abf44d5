package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

/**
 * An ID per instance service for triggering a job that will get the active workspace URL update if needed
 */
class UpdateActiveStoreToTrustedAppsService : BaseTokenPostJob() {

    private val serviceName = "UpdateActiveStoreService"

    override fun getLogTag(): String {
        return serviceName
    }

    override fun getOperation(): PostOperation {
        return PostOperation.UPDATE
    }

    override fun getContentUri(): String {
        return "v1/userdetail/updateActiveStore"
    }

    override fun getSelection(): String {
        // A single placeholder matches rows by store URL, so exactly one selection argument is
        // needed.
        return "storeUrl =?"
    }

    override fun buildContentValues(arguments: Array<String>?): ContentValues? {
        // The result may be null, and null arguments are passed on unchanged.
        return postTokenUtils.toActiveStoreValues(arguments)
    }
}
