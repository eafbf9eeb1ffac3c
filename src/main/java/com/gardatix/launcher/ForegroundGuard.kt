package com.gardatix.launcher

import android.app.AppOpsManager
import android.content.Context

/** Checks what watching the foreground app needs. */
object ForegroundGuard {

    /** True when usage access (OPSTR_GET_USAGE_STATS) is allowed for this app. */
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java)
        @Suppress("DEPRECATION")
        val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
            context.applicationInfo.uid, context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
