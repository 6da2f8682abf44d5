package com.pelvaro.authmanagerlite.common.logging

import android.app.job.JobInfo

/**
 *  The interface for modules to schedule tasks using job framework
 */
interface JobScheduling {
    /**
     * Returns the platform's scheduling result code for the submitted job.
     */
    fun schedule2(job: JobInfo) : Int
}
