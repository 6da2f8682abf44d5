/*
 * Runs a caller-supplied string through an abstract sequence of steps as a JobScheduler job.
 * scheduleJob stores the string in the job extras under "Data", and onStartJob reads it back. When
 * the string is present, startJob calls onJobBegin on the calling thread, then validates, handles
 * and finishes it on the injected IO scheduler. A clean run ends the job without retry, and any
 * thrown exception ends it with a reschedule.
 */
package com.pelvaro.authmanagerlite.sso

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PersistableBundle
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.Logger2
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableCompletableObserver
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.IOException

abstract class TrustedAppsJobService : JobService(), AMLKoinComponent {
    /**
     * Resolved on first use; validation, handling and finishing run on its threads.
     */
    private val scheduler: Scheduler by inject(named("schedulerIO"))

    abstract fun onJobBegin(data: String)
    @Throws(IOException::class)
    abstract fun isRequestValid (data: String): Boolean
    abstract fun handleRequest (data: String)
    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun finishRequest (data: String)

    companion object: AMLKoinComponent {
        internal val context by inject<Context>()
        internal val logger by inject<Logger2>()

        // Returns JobScheduler's result code unchanged; reusing a jobId replaces that pending job.
        fun scheduleJob (data: String, jobId: Int, className: String): Int {
            val bundle = PersistableBundle()
            bundle.putString("Data", data)

            val cn = ComponentName(context, className)
            val builder = JobInfo.Builder(jobId, cn)
                    .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setExtras(bundle)
                    .setOverrideDeadline(0L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val jobScheduler = citrix.android.content.Context.getSystemService(context, Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val result = jobScheduler.schedule(builder.build())
            logger.logWarning("CallSelfAndTrustedAppsService", "!@ scheduled data service ? $result")
            return result
        }
    }

    private fun startJob (params: JobParameters, data: String) {
        onJobBegin(data)
        Completable
                .create {
                    if (isRequestValid(data)) {
                        handleRequest(data)
                        finishRequest(data)
                    }
                    // Reached only if no step throws; a thrown exception goes to onError instead.
                    it.onComplete()
                }
                .subscribeOn(scheduler)
                .subscribe(object: DisposableCompletableObserver() {
                    override fun onComplete() {
                        logger.logWarning("CallSelfAndTrustedAppsService", "!@ action complete...")
                        jobFinished(params, false)
                    }

                    override fun onError(e: Throwable) {
                        logger.logError("CallSelfAndTrustedAppsService", "!@ action failed... $e")
                        jobFinished(params, true)
                    }
                })
    }

    /**
     * True keeps the job open until jobFinished; false ends it at once when "Data" is missing or
     * empty.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val data = params?.extras?.getString("Data")
        return if (params != null && data != null && data.isNotEmpty()) {
            startJob(params, data)
            true
        } else {
            logger.logError("CallSelfAndTrustedAppsService", "!@ data empty...")
            false
        }
    }

    /**
     * True asks the system to reschedule a job it stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }


}
