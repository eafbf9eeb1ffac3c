/*
 * Builds one periodic JobInfo for PolicyJobService, hands it to JobScheduler and logs the
 * scheduler's answer.
 */
package com.gardatix.admin

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.gardatix.FocusLog
import java.util.concurrent.TimeUnit

/** Schedules the app's background work. */
object Startup {

    /**
     * A fixed id makes a repeat call replace the pending job instead of adding a second one, and
     * tests look the job up by it.
     */
    const val POLICY_JOB_ID = 1

    /** Schedules [PolicyJobService] every 15 minutes, the platform's minimum period. */
    fun scheduleWork(context: Context) {
        val job = JobInfo.Builder(POLICY_JOB_ID, ComponentName(context, PolicyJobService::class.java))
            .setPeriodic(TimeUnit.MINUTES.toMillis(15))
            .build()
        val result = context.getSystemService(JobScheduler::class.java).schedule(job)
        FocusLog.i("startup", "policy job scheduled", "result" to result)
    }
}
