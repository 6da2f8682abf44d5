/*
 * Schedules a JobInfo through the platform JobScheduler and returns its result code,
 * RESULT_SUCCESS or RESULT_FAILURE. The Context comes from Koin and is resolved lazily on first
 * use.
 */
package com.pelvaro.authmanagerlite.common.scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.logging.JobScheduling
import org.koin.core.inject

class JobSchedulerHelper: AMLKoinComponent, JobScheduling {

    private val context by inject<Context>()

    override fun schedule2(job: JobInfo) : Int {
        // The unchecked cast throws if the returned service is not a JobScheduler.
        val jobScheduler = citrix.android.content.Context.getSystemService(
            context,
            Context.JOB_SCHEDULER_SERVICE
        ) as JobScheduler
        return jobScheduler.schedule(job)
    }
}
