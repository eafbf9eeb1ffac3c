/*
 * Robolectric tests of app startup. They check the process-start line in focus.log, the periodic
 * policy job left pending in JobScheduler, and an uncaught exception being logged and then passed
 * to the handler that was set before.
 */
package com.gardatix

import android.app.job.JobScheduler
import android.content.ComponentName
import com.gardatix.admin.PolicyJobService
import com.gardatix.admin.Startup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FocusAppTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun log() = File(app.filesDir, "focus.log").readText()

    @Test
    fun `start logs its line and schedules the policy job`() {
        // Robolectric creates the application before each test, so the start line is already in
        // the log; the regex needs sdk=35 right before the newline.
        assertTrue(log(), Regex("I app process start version=0.1.1 flavor=prod rom=.+ sdk=35\n").containsMatchIn(log()))
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(Startup.POLICY_JOB_ID)
        assertEquals(ComponentName(app, PolicyJobService::class.java), job.service)
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.intervalMillis)
    }

    @Test
    fun `an uncaught exception is logged and handed on`() {
        var handed: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        app.onCreate()
        val boom = IllegalStateException("boom")
        // join waits until the worker thread has died, so the handler has run before the
        // assertions.
        Thread({ throw boom }, "worker").apply { start(); join() }
        assertSame(boom, handed)
        // Follows FocusLog.e's layout: message and thread field, a newline, then the stack trace,
        // whose first line is the exception class and its message.
        assertTrue(log().contains("E crash uncaught exception thread=worker\njava.lang.IllegalStateException: boom"))
    }
}
