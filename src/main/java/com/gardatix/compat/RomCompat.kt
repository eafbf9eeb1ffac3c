package com.gardatix.compat

import android.os.Build

/** Describes the ROM the app runs on. */
object RomCompat {

    /** Manufacturer, model, display id and SDK level in one short string. */
    fun describe(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} ${Build.DISPLAY} sdk=${Build.VERSION.SDK_INT}"
}
