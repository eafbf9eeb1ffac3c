/*
 * Starts the process: file logging comes up first, then a crash handler is chained in front of
 * whatever default handler was already installed, a start-up record with version, flavor and ROM
 * is logged, background work is scheduled, and grayscale syncing begins.
 */
package com.gardatix

import android.app.Application
import com.gardatix.admin.Startup
import com.gardatix.compat.RomCompat
import com.gardatix.launcher.SystemGrayscale

/**
 * Application entry point. Sets up logging and crash capture, then schedules
 * background work and starts the system grayscale sync.
 */
class FocusApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // File logging first, so even start-up work below is captured.
        FocusLog.init(this)

        // Capture uncaught crashes into the log before the process dies, then
        // hand off to the platform handler so the crash still propagates.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            FocusLog.e("crash", "uncaught exception", error, "thread" to thread.name)
            Thread.sleep(300)
            // When no earlier handler existed, default is null and the crash is only logged here.
            default?.uncaughtException(thread, error)
        }

        FocusLog.i(
            "app",
            "process start",
            "version" to "0.1.1",
            "flavor" to "prod",
            "rom" to RomCompat.describe(),
        )

        Startup.scheduleWork(this)

        // Keep the system-wide grayscale switch in sync.
        SystemGrayscale.watch(this)
        // The process-start reason tags the log lines so they show which trigger ran this sync.
        SystemGrayscale.sync(this, "process-start")
    }
}
