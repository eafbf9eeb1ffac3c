package com.gardatix.launcher

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore

/** Keeps the system-wide grayscale (daltonizer) switch in line with the config. */
object SystemGrayscale {

    private const val ENABLED = "accessibility_display_daltonizer_enabled"
    private const val MODE = "accessibility_display_daltonizer"
    private const val MONOCHROMACY = 0

    /** Re-syncs whenever the switch changes, so a user's flip is put back. */
    fun watch(context: Context) {
        val app = context.applicationContext
        app.contentResolver.registerContentObserver(Settings.Secure.getUriFor(ENABLED), false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) = sync(app, "setting-changed")
            })
    }

    /** Writes the switch where it differs from the config's grayscale flag. */
    fun sync(context: Context, reason: String) {
        val on = ConfigStore.get(context).grayscale
        val resolver = context.contentResolver
        if ((Settings.Secure.getInt(resolver, ENABLED, 0) == 1) == on) return
        try {
            if (on) Settings.Secure.putInt(resolver, MODE, MONOCHROMACY)
            Settings.Secure.putInt(resolver, ENABLED, if (on) 1 else 0)
            FocusLog.i("grayscale", "switch synced", "reason" to reason, "on" to on)
        } catch (e: SecurityException) {
            // WRITE_SECURE_SETTINGS is granted only through adb.
            FocusLog.e("grayscale", "switch not writable", e, "reason" to reason)
        }
    }
}
