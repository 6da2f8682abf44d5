package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

/**
 * An ID per instance service for triggering a job that will get the active workspace URL update if needed
 */
class UpdateActiveStoreToTrustedAppsService : BaseTokenPostJob() {

    private val serviceName = "UpdateActiveStoreService"

    override val logTag: String get() {
        return serviceName
    }

    override val operation: PostOperation get() {
        return PostOperation.UPDATE
    }

    override val contentUri: String get() {
        return "v1/userdetail/updateActiveStore"
    }

    override val selection: String get() {
        // A single placeholder matches rows by store URL, so exactly one selection argument is
        // needed.
        return "storeUrl =?"
    }

    override fun buildContentValues(arguments: Array<String?>?): ContentValues? {
        // The result may be null, and null arguments are passed on unchanged.
        return postTokenUtils.toActiveStoreValues(arguments)
    }
}
