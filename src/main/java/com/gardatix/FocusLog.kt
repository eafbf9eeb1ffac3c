package com.gardatix

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

/**
 * App log. Each line goes to android.util.Log and, after [init], is appended to
 * files/focus.log as: time, level, tag, message, then key=value per field.
 */
object FocusLog {

    private var file: File? = null

    /** Points the log at files/focus.log in the app's storage. */
    fun init(context: Context) {
        file = File(context.filesDir, "focus.log")
    }

    fun i(tag: String, message: String, vararg fields: Pair<String, Any?>) =
        write(Log.INFO, "I", tag, message, null, fields)

    fun w(tag: String, message: String, vararg fields: Pair<String, Any?>) =
        write(Log.WARN, "W", tag, message, null, fields)

    /** Logs [error] with its stack trace. */
    fun e(tag: String, message: String, error: Throwable, vararg fields: Pair<String, Any?>) =
        write(Log.ERROR, "E", tag, message, error, fields)

    @Synchronized
    private fun write(
        priority: Int, level: String, tag: String, message: String,
        error: Throwable?, fields: Array<out Pair<String, Any?>>,
    ) {
        var line = message + fields.joinToString("") { (key, value) -> " $key=$value" }
        if (error != null) line += "\n" + error.stackTraceToString().trimEnd()
        Log.println(priority, tag, line)
        file?.appendText("${Instant.now()} $level $tag $line\n")
    }
}
