/*
 * Queues background jobs that hand sign-in data to dedicated services. Each schedule method first
 * flattens its input into a string array with SsoTokenMapper. It stores that array in a
 * PersistableBundle under PARAM_TOKEN_KEY; the active-store update also adds
 * PARAM_SELECT_ARGS_KEY. It then builds a JobInfo with a fixed job id and target service and
 * passes it to the injected JobScheduling. The receiving service must read the array with the same
 * key and slot order the mapper used, and the scheduling result is only logged, never returned to
 * the caller.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.JobScheduling
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.pelvaro.authmanagerlite.oidc.OIDCDbDataParams

class TokenJobScheduler : AMLKoinComponent {
    /**
     * Dependencies are injected lazily from the Koin root scope, so they must be registered there
     * before the first schedule call.
     */
    private val context: Context by getKoin().rootScope.inject()
    private val logger: Logger2 by getKoin().rootScope.inject()
    private val logTag = "SaveTokenToTrustedAppsHelper"
    /**
     * Used as the override deadline; a zero delay lets each job run as soon as possible instead of
     * waiting on other constraints.
     */
    private val deadline = 0L

    private val jobScheduler: JobScheduling by getKoin().rootScope.inject()

    private val postTokenUtils: SsoTokenMapper by getKoin().rootScope.inject()

    companion object {
        // Each job kind has its own id, so one kind's job never reuses another kind's id.
        const val DS_AUTH_JOB_ID: Int = 1
        const val OIDC_TOKEN_JOB_ID: Int = 2
        const val UPDATE_ACTIVE_STORE_JOB_ID: Int = 4
        // Bundle keys that the receiving services must use to read the arrays back.
        const val PARAM_TOKEN_KEY = "token_key"
        const val PARAM_SELECT_ARGS_KEY = "selection_args_key"
    }

    fun scheduleSaveToken(oidcDbParam: OIDCDbDataParams) {

        val persistableBundle = PersistableBundle()
        // The bundle carries the nine-slot OIDC row, whose last slot is null.
        persistableBundle.putStringArray(
            PARAM_TOKEN_KEY, postTokenUtils.toOidcTokenRow(oidcDbParam)
        );
        val serviceName = ComponentName(context, CopyOAuthToTrustedAppsService::class.java);
        // 30 s initial backoff, linear policy
        val builder = JobInfo.Builder(
            OIDC_TOKEN_JOB_ID, serviceName
        )
            .setBackoffCriteria(30000, 0).setExtras(
                persistableBundle
            ).setOverrideDeadline(deadline);
        val jobInfo = builder.build()

        val result =
            jobScheduler.schedule2(jobInfo);

        logger.logWarning(logTag, "!@ scheduled token service ? $result");

    }

    fun scheduleUpdateActiveStore(url: String) {

        val persistableBundle = PersistableBundle()
        // The token key carries the single "1" flag and the select-args key carries the store URL,
        // for example url u becomes [u].
        persistableBundle.putStringArray(PARAM_TOKEN_KEY, postTokenUtils.defaultActiveFlags())
        persistableBundle.putStringArray(
            PARAM_SELECT_ARGS_KEY, postTokenUtils.toStoreRow(url)
        )
        val serviceName =
            ComponentName(context, UpdateActiveStoreToTrustedAppsService::class.java)
        // 30 s initial backoff, linear policy
        val builder = JobInfo.Builder(
            UPDATE_ACTIVE_STORE_JOB_ID, serviceName
        )
            .setBackoffCriteria(30000, 0).setExtras(
                persistableBundle
            ).setOverrideDeadline(deadline);
        val jobInfo = builder.build()

        val result =
            jobScheduler.schedule2(jobInfo);

        logger.logWarning(logTag, "!@ scheduled token service ? $result");

    }

    fun scheduleDsAuthSave(
        userId: String,
        authChallenge: AuthChallenge,
        storeUrl: String,
        oldAuthChallenge: AuthChallenge?,
        requestTokenResponse: RequestTokenResponse
    ) {

        val persistableBundle = PersistableBundle()
        // The token type is always PRIMARY here, and the 14-slot row leaves its last three slots
        // null.
        persistableBundle.putStringArray(
            PARAM_TOKEN_KEY, postTokenUtils.toChallengeRow(
                userId, authChallenge, oldAuthChallenge, requestTokenResponse,
                TokenType.PRIMARY, storeUrl
            )
        );

        val serviceName =
            ComponentName(context, CopyDSAuthToTrustedAppsService::class.java);

        // 30 s initial backoff, linear policy
        val builder = JobInfo.Builder(
            DS_AUTH_JOB_ID, serviceName
        )
            .setBackoffCriteria(30000, 0).setExtras(
                persistableBundle
            ).setOverrideDeadline(deadline)
        val jobInfo = builder.build()

        val result =
            jobScheduler.schedule2(jobInfo);

        // A failed schedule shows up only in this log line; the caller gets no signal.
        logger.logWarning(logTag, "!@ scheduled dsauth service ? $result");

    }
}
