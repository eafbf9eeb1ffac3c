/*
 * Checks SystemGrayscale.sync in both directions against Settings.Secure under Robolectric. It
 * also checks that a change notice on the switch's URI puts the config's value back.
 */
package com.gardatix.launcher

import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SystemGrayscaleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val enabled = "accessibility_display_daltonizer_enabled"

    /**
     * Writes a config holding only the grayscale key.
     */
    private fun grayscale(on: Boolean) = File(app.filesDir, "config.json").writeText("""{"grayscale": $on}""")

    private fun switch() = Settings.Secure.getInt(resolver, enabled, 0)

    @Test
    fun `sync turns the switch on in monochromacy and the watch puts a flip back`() {
        grayscale(true)
        SystemGrayscale.sync(app, "test")
        assertEquals(1, switch())
        // 0 is the mode that sync writes before it turns the switch on.
        assertEquals(0, Settings.Secure.getInt(resolver, "accessibility_display_daltonizer"))

        Settings.Secure.putInt(resolver, enabled, 0)
        // The change is announced explicitly and the main looper is idled, because the observer's
        // Handler runs on the main looper; the test relies on an observer already watching this
        // URI.
        resolver.notifyChange(Settings.Secure.getUriFor(enabled), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, switch())
    }

    @Test
    fun `sync turns a switch left on off`() {
        grayscale(false)
        Settings.Secure.putInt(resolver, enabled, 1)
        SystemGrayscale.sync(app, "test")
        // Turning the switch off writes only the enabled key; the mode setting is not touched.
        assertEquals(0, switch())
    }
}
