/*
 * Posts a token to each package that trustedAppsProvider.getTrustedPackages returns, through
 * ssoUtils, as either an insert or an update at contentUri. onStartJob reads the "token_key" and
 * "selection_args_key" string arrays from the job extras. It then takes the insert or update path,
 * depending on the subclass's operation. Each path wraps the work in a Completable, runs it on the
 * injected "schedulerIO" scheduler, and calls jobFinished when it ends, asking for a reschedule
 * only on error. Subclasses supply operation, contentUri, selection, logTag and the
 * token-to-ContentValues mapping.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentValues
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import com.pelvaro.authmanagerlite.common.exceptions.TokenPostException
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named

abstract class BaseTokenPostJob : JobService(), AMLKoinComponent {

    enum class PostOperation { INSERT, UPDATE }

    companion object

    protected val logger: Logger2 by inject()
    protected val ssoUtils: SsoContentClient by inject()
    protected val trustedAppsProvider: TrustedAppChecker by inject()
    /**
     * The "schedulerIO" qualifier selects which Scheduler binding is injected, so the posting work
     * runs off the thread that calls onStartJob.
     */
    private val scheduler: Scheduler by inject(qualifier = named("schedulerIO"))
    protected val postTokenUtils: SsoTokenMapper by inject()

    abstract val operation: PostOperation

    abstract val contentUri: String

    /**
     * Used only on the update path, paired with the selection args taken from the job extras.
     */
    abstract val selection: String

    abstract val logTag: String

    /**
     * tokenValues is null when the extras lack "token_key". Returning null makes either
     * Completable fail with TokenPostException, so the job finishes with a reschedule request.
     */
    abstract fun buildContentValues(tokenValues: Array<String?>?): ContentValues?

    override fun onStartJob(jobParameters: JobParameters?): Boolean {

        // When jobParameters or its extras are null, both arrays become null and are passed on
        // unchanged.
        val boundleToken = jobParameters?.extras
        val tokenValues = boundleToken?.getStringArray("token_key")
        val selectionArgsValues =
            boundleToken?.getStringArray("selection_args_key")
        when {
            operation == PostOperation.INSERT -> {
                runInsertJob(jobParameters, tokenValues)
            }
            operation == PostOperation.UPDATE -> {
                runUpdateJob(jobParameters, tokenValues, selectionArgsValues)
            }
        }
        // True tells the system the work continues asynchronously, so the job stays active until
        // an observer calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // True asks the system to reschedule the job if it is stopped before jobFinished is
        // called.
        return true
    }

    private fun runInsertJob(jobParameters: JobParameters?, tokenValues: Array<String?>?) {
        buildInsertCompletable(tokenValues)
            .subscribeOn(scheduler)
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    logger.logInfo(logTag, "!@ posting token complete")
                    this@BaseTokenPostJob.jobFinished(jobParameters, false)
                }

                override fun onError(e: Throwable) {
                    logger.logError(logTag, "!@ error posting token $e")
                    // Passing true as the reschedule flag asks the system to run the job again
                    // later.
                    this@BaseTokenPostJob.jobFinished(jobParameters, true)
                }
            })
    }

    fun runUpdateJob(
        jobParameters: JobParameters?,
        tokenValues: Array<String?>?,
        selectionArgsValues: Array<String?>?
    ) {

        buildUpdateCompletable(tokenValues, selectionArgsValues)
            .subscribeOn(scheduler)
            .subscribe(object : DisposableCompletableObserver() {
                override fun onComplete() {
                    logger.logInfo(logTag, "!@ posting update complete")
                    this@BaseTokenPostJob.jobFinished(jobParameters, false)
                }

                override fun onError(e: Throwable) {
                    logger.logError(logTag, "!@ error posting update $e")
                    this@BaseTokenPostJob.jobFinished(jobParameters, true)
                }
            })
    }

    fun buildInsertCompletable(tokenValues: Array<String?>?): Completable {
        // The body runs only on subscribe, so building the values and posting happen on the
        // injected scheduler. An exception thrown by insertRecord reaches onError through
        // Completable.create.
        return Completable.create { emitter ->

            val contentValues = buildContentValues(tokenValues)

            if (contentValues != null) {
                // The same ContentValues instance goes to every package. With an empty set, the
                // Completable completes without posting anything.
                for (app in trustedAppsProvider.getTrustedPackages(this)) {
                    logger.logInfo(logTag, "!@ posting to app $app")
                    ssoUtils.insertRecord(app, contentUri, contentValues)
                }
                emitter.onComplete()
            } else {
                logger.logInfo(logTag, "!@ fetched null content value from postutils ")
                emitter.tryOnError(TokenPostException("Fetched null content value from posttokenutils", null))
            }
        }
    }

    fun buildUpdateCompletable(
        tokenValues: Array<String?>?,
        selectionArgsValues: Array<String?>?
    ): Completable {
        return Completable.create { emitter ->

            val contentValues = buildContentValues(tokenValues)

            if (contentValues != null) {
                // Same loop as the insert path, but each package's matching rows are updated using
                // selection and selectionArgsValues.
                for (app in trustedAppsProvider.getTrustedPackages(this)) {
                    logger.logInfo(logTag, "!@ posting to app $app")
                    ssoUtils.updateRecord(
                        app,
                        contentUri,
                        contentValues,
                        selection,
                        selectionArgsValues
                    )
                }
                emitter.onComplete()
            } else {
                logger.logInfo(logTag, "!@ fetched null content value from postutils ")
                emitter.tryOnError(TokenPostException("Fetched null content value from posttokenutils", null))
            }
        }
    }
}
