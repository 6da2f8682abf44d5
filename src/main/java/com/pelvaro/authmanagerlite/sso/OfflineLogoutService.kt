package com.pelvaro.authmanagerlite.sso

import com.pelvaro.authmanagerlite.AMLKoinComponent

/**
 * An ID per instance service for triggering a job that will logout from SSO for
 * the store specified. This calls the same path as logout service but skips any authentication
 * or authorization operation.
 */
class OfflineLogoutService : LogoutService() {

    companion object : AMLKoinComponent {
        /**
         * Executes an offline logout on SSO provider for the store.
         *
         * @param storeUrl StoreUrl for which logout needs to be performed
         * @return Job ID for scheduled job
         */
        fun deleteForService(storeUrl: String): Int {
            return scheduleJob(storeUrl, 2, OfflineLogoutService::class.java.name)
        }
    }

    override fun isRequestValid(storeUrl: String): Boolean {
        // Always valid, so the inherited handling and finishing steps run without any token or
        // signature check for the store.
        return true
    }

}
