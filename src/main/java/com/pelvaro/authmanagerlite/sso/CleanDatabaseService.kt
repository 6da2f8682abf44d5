/*
 * Schedules and runs a job that sends a v1/cleanDatabase delete to every trusted package.
 * handleRequest only reads the local AuthStorage record count and logs it. finishRequest calls
 * deleteRecord for each trusted package and logs each result. cleanDatabaseForSelf schedules the
 * job with the fixed data string "data".
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage

import org.koin.core.inject
import org.koin.core.qualifier.named

class CleanDatabaseService: TrustedAppsJobService() {

    private val trustedAppsProvider: TrustedAppChecker by inject()
    private val ssoUtils: SsoContentClient by inject()
    /**
     * Koin resolves this lazily on first access, using the named userInfoDBHelperName binding.
     */
    private val userInfoDbOperationHelper: AuthStorage by inject(named("userInfoDBHelperName"))

    /**
     * Accepts every request, whatever the data.
     */
    override fun isRequestValid(data: String): Boolean {
        return true
    }

    override fun onJobBegin(data: String) {
        // No-OP
    }

    override fun handleRequest(data: String) {
        val count = userInfoDbOperationHelper.getRecordCount()
        TrustedAppsJobService.logger.logInfo("CleanDatabaseService", "!@ deleted $count for self")
    }

    /**
     * The annotation declares the checked exception for Java callers only, since Kotlin does not
     * enforce it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishRequest(data: String) {
        trustedAppsProvider.getTrustedPackages(TrustedAppsJobService.context).forEach { packageName ->
            val result = ssoUtils.deleteRecord(packageName, "v1/cleanDatabase")
            TrustedAppsJobService.logger.logInfo("CleanDatabaseService", "!@ deleted $result for app $packageName")
        }
    }

    companion object: AMLKoinComponent {
        fun cleanDatabaseForSelf(): Int {
            return TrustedAppsJobService.scheduleJob("data", 4, CleanDatabaseService::class.java.name)
        }
    }
}
