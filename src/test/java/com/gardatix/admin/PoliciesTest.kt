/*
 * Runs the policy job end to end under Robolectric. Each case writes config.json, calls
 * PolicyJobService.onStartJob, then reads back what DevicePolicyManager holds and what focus.log
 * says. VpnShadow keeps the always-on VPN state so it can be read back. The cases cover skipping
 * when the app is not device owner or is released, applying and undoing the enforcing set, and
 * ConfigStore's reading of absent keys as false.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import com.gardatix.FocusAdminReceiver
import com.gardatix.browser.ChromePolicies
import com.gardatix.config.ConfigStore
import com.gardatix.config.DnsConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PoliciesTest.VpnShadow::class])
class PoliciesTest {

    /** Test-only: Robolectric's DevicePolicyManager keeps no always-on VPN. */
    @Implements(DevicePolicyManager::class)
    class VpnShadow : ShadowDevicePolicyManager() {
        /**
         * Start as no package and lockdown off, which is what the getters report until the setter
         * is called.
         */
        private var vpn: String? = null
        private var lockdown = false

        /**
         * Records both arguments as given; admin is ignored, so every admin reads the same state.
         */
        @Implementation
        protected fun setAlwaysOnVpnPackage(admin: ComponentName, pkg: String?, lockdownEnabled: Boolean) {
            vpn = pkg
            lockdown = lockdownEnabled
        }

        @Implementation
        protected fun getAlwaysOnVpnPackage(admin: ComponentName) = vpn

        @Implementation
        protected fun isAlwaysOnVpnLockdownEnabled(admin: ComponentName) = lockdown
    }

    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = FocusAdminReceiver.component(app)

    /**
     * Every run goes through the job service, so each resulting log line carries reason=periodic.
     */
    private fun runJob(config: String) {
        File(app.filesDir, "config.json").writeText(config)
        Robolectric.setupService(PolicyJobService::class.java).onStartJob(null)
    }

    private fun log() = File(app.filesDir, "focus.log").readText()

    @Test
    fun `not device owner or released skips every step`() {
        // No device owner is set yet, so the job is expected to log the skip.
        runJob("""{"enforcing": true}""")
        assertTrue(log().contains("W policies not device owner, skipping reason=periodic"))
        shadowOf(dpm).setDeviceOwner(admin)
        runJob("""{"enforcing": true, "released": true}""")
        assertTrue(log().contains("W policies device released, skipping reason=periodic"))
        // The released run must have applied nothing: no restrictions, no short support message
        // and auto time still off.
        assertEquals(emptyList<String>(), Policies.activeRestrictions(app))
        assertNull(dpm.getShortSupportMessage(admin))
        assertFalse(dpm.getAutoTimeEnabled(admin))
    }

    @Test
    fun `enforcing sets every policy and turning it off undoes them`() {
        shadowOf(dpm).setDeviceOwner(admin)
        // DNS is enabled with lockdown, so the VPN is expected to be this app's package with
        // lockdown on.
        runJob("""{"enforcing": true, "dns": {"enabled": true, "lockdown": true}}""")
        assertEquals(Policies.RESTRICTIONS, Policies.activeRestrictions(app))
        assertTrue(dpm.getAutoTimeEnabled(admin))
        assertEquals("com.gardatix", Policies.resolvedHome(app))
        // These values match what ChromePolicies puts in the bundle while enforcing.
        val chrome = dpm.getApplicationRestrictions(admin, ChromePolicies.CHROME)
        assertEquals(1, chrome.getInt("IncognitoModeAvailability"))
        assertEquals("off", chrome.getString("DnsOverHttpsMode"))
        assertEquals("com.gardatix", dpm.getAlwaysOnVpnPackage(admin))
        assertTrue(dpm.isAlwaysOnVpnLockdownEnabled(admin))

        // DNS stays enabled in the config, yet with enforcing off the test expects the VPN to be
        // cleared as well.
        runJob("""{"enforcing": false, "dns": {"enabled": true, "lockdown": true}}""")
        assertEquals(emptyList<String>(), Policies.activeRestrictions(app))
        // ChromePolicies sets an empty bundle when not enforcing, which clears Chrome's
        // restrictions.
        assertTrue(dpm.getApplicationRestrictions(admin, ChromePolicies.CHROME).isEmpty)
        assertNull(dpm.getAlwaysOnVpnPackage(admin))

        // A VPN of another package: a run that is not enforcing is expected to leave it in place.
        dpm.setAlwaysOnVpnPackage(admin, "org.example.vpn", false)
        runJob("""{"enforcing": false}""")
        assertEquals("org.example.vpn", dpm.getAlwaysOnVpnPackage(admin))
    }

    @Test
    fun `a key left out of the config reads as false`() {
        // lockdown is left out of dns, and released and grayscale are left out of the top level.
        File(app.filesDir, "config.json").writeText("""{"enforcing": true, "dns": {"enabled": true}}""")
        val config = ConfigStore.get(app)
        assertTrue(config.enforcing)
        // The or is false only if both flags read as false.
        assertFalse(config.released || config.grayscale)
        assertEquals(DnsConfig(enabled = true, lockdown = false), config.dns)
    }
}
