/*
 * Runs a logout job for one store URL, clearing the app's SSO state and then deleting that store's
 * data in each trusted app. A caller schedules it through deleteForService, and the job service
 * base class then invokes the overridden hooks. isRequestValid checks the stored primary token and
 * the OIDC record's signature, using two separately qualified verifiers. handleRequest logs the
 * local record count, and finishRequest sends a logout delete to every trusted package.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import android.webkit.CookieManager
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.authtoken.contracts.TokenVerifier
import com.pelvaro.authmanagerlite.userinfo.contracts.AuthStorage
import org.koin.core.qualifier.named
import java.io.IOException

/**
 * An ID per instance service for triggering a job that will logout from SSO for the store specified.
 */
open class LogoutService : TrustedAppsJobService() {

    private val ssoUtils: SsoContentClient by getKoin().rootScope.inject()

    private val trustedAppsProvider: TrustedAppChecker by getKoin().rootScope.inject()

    /**
     * The two named qualifiers select different TokenVerifier bindings: this one checks the
     * primary token, and oidcNetwork checks the OIDC record's signature.
     */
    private val dsAuthNetwork: TokenVerifier by getKoin().rootScope.inject(named("primaryTokenAthenaNwkDataSourceName"))

    private val oidcNetwork: TokenVerifier by getKoin().rootScope.inject(named("primaryTokenOidcNwkDataSourceName"))

    private val userInfoDbOperationHelper: AuthStorage by getKoin().rootScope.inject(named("userInfoDBHelperName"))

    companion object : AMLKoinComponent {
        /**
         * Executes a logout on SSO provider for the trusted apps.
         *
         * @param storeUrl StoreUrl for which logout needs to be performed
         * @return Job ID for the scheduled job
         */
        fun deleteForService(storeUrl: String): Int {
            // Passes 1 here, while the offline subclass passes 2, so the two logout variants
            // schedule with different values.
            return scheduleJob(storeUrl, 1, LogoutService::class.java.name)
        }
    }

    override fun onJobBegin(data: String) {
        val cookieManager = CookieManager.getInstance()
        // Clears WebView session cookies as the job starts; the null callback means no completion
        // result is reported.
        cookieManager.removeSessionCookies(null)
    }

    @Throws(IOException::class)
    override fun isRequestValid(storeUrl: String): Boolean {

        // Starts true and is ANDed with each check, so a single failing check makes the request
        // invalid.
        var isValidRequest = true

        // Check Athena token validity
        val primaryTokenValidation = userInfoDbOperationHelper.getTokenResponse(storeUrl)
                ?.let { requestTokenResponse ->
                    dsAuthNetwork.isTokenValid(requestTokenResponse, storeUrl)
                }
                ?: true

        // With no stored token response the primary check counts as passed, e.g. no token gives
        // true and 1 result.
        isValidRequest = isValidRequest and primaryTokenValidation

        // Check Signature validity
        val oidcScope = getKoin().rootScope.get<IAMLClientDependency>(named("amlClientDependencyWrapper")).getOIDCConfiguration(storeUrl)

        // If there is no OIDC configuration or no matching record, the signature check is skipped
        // and the primary result stands.
        oidcScope?.let { oidcScope ->
            val secondaryToken = userInfoDbOperationHelper
                    .findRecord(storeUrl, oidcScope.athenaClientID, oidcScope.scope)

            secondaryToken?.let { secondaryToken ->
                isValidRequest = isValidRequest and oidcNetwork.isSignatureValid(secondaryToken, storeUrl)
            }
        }

        return isValidRequest
    }

    override fun handleRequest(storeUrl: String){
        val deletedRecordsSelf = userInfoDbOperationHelper.countRecords(storeUrl)
        logger.logInfo("LogoutService", "!@ deleted $deletedRecordsSelf for self")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishRequest(storeUrl: String) {
        val pkgs = trustedAppsProvider.getTrustedPackages(context)
        // An empty package list sends no deletes.
        pkgs.forEach { pkg ->
            val deletedRecords = ssoUtils.deleteForStore(pkg, "v1/logout", storeUrl)
            logger.logInfo("LogoutService", "!@ deleted $deletedRecords for app $pkg")
        }
    }
}
