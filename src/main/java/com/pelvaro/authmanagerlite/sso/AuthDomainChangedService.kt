/*
 * Schedules and runs a job that removes records tied to an old auth domain. handleRequest deletes
 * the domain's records from local AuthStorage and logs the count. finishRequest sends the same
 * delete to each trusted package through the v1/authDomainChanged content path.
 * deleteAuthDomainForSelf hands the domain to scheduleJob.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage

import org.koin.core.inject
import org.koin.core.qualifier.named

class AuthDomainChangedService : TrustedAppsJobService() {

    private val trustedAppsProvider: TrustedAppChecker by inject()
    private val ssoUtils: SsoContentClient by inject()
    /**
     * Koin resolves these lazily on first access, and the name qualifier picks the
     * userInfoDBHelperName binding of AuthStorage.
     */
    private val userInfoDbOperationHelper: AuthStorage by inject(named("userInfoDBHelperName"))

    /**
     * Accepts every request, whatever the data.
     */
    override fun isRequestValid(data: String): Boolean {
        return true
    }

    override fun onJobBegin(data: String) {
        // NO-OP
    }

    override fun handleRequest(oldAuthDomain: String) {
        val count = userInfoDbOperationHelper.deleteRecords(oldAuthDomain)
        TrustedAppsJobService.logger.logInfo("AuthDomainChangedService", "!@ deleted $count for self")
    }

    /**
     * The annotation declares the checked exception for Java callers only, since Kotlin does not
     * enforce it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishRequest(oldAuthDomain: String) {
        trustedAppsProvider.getTrustedPackages(TrustedAppsJobService.context).forEach { packageName ->
            val result = ssoUtils.deleteRecord(packageName, "v1/authDomainChanged", oldAuthDomain)
            TrustedAppsJobService.logger.logInfo("AuthDomainChangedService", "!@ deleted $result for app $packageName")
        }
    }

    companion object: AMLKoinComponent {
        fun deleteAuthDomainForSelf(oldAuthDomain: String): Int {
            return TrustedAppsJobService.scheduleJob(oldAuthDomain, 3, AuthDomainChangedService::class.java.name)
        }
    }
}
