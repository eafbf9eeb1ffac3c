package com.gardatix.admin

import android.app.job.JobParameters
import android.app.job.JobService

/** Periodic job that re-applies the Device Owner policies. */
class PolicyJobService : JobService() {

    /** Applies the policies in place; no work is left running. */
    override fun onStartJob(params: JobParameters?): Boolean {
        Policies.apply(this, "periodic")
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
