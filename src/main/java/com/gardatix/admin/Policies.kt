/*
 * Enforces Device Owner policy through DevicePolicyManager. apply first checks that the app is
 * Device Owner and that the stored config is not released, then runs a fixed sequence of steps.
 * Each step is wrapped by step, so an exception is logged and the next step still runs. The
 * config's enforcing flag decides whether the RESTRICTIONS set is added or cleared, and, together
 * with the DNS settings, whether the always-on VPN is set or removed. The closing checks and the
 * other public helpers only read and log state.
 */
package com.gardatix.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.UserManager
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.browser.ChromePolicies
import com.gardatix.config.ConfigStore
import com.gardatix.launcher.ForegroundGuard
import com.gardatix.launcher.HomeActivity

/**
 * Applies the full set of Device Owner enforcement policies.
 *
 * Each policy step is isolated, so a failing step is logged and never stops
 * the remaining steps.
 */
object Policies {

    /** User restrictions added while enforcing and cleared otherwise. */
    val RESTRICTIONS = listOf(
        UserManager.DISALLOW_FACTORY_RESET,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_DEBUGGING_FEATURES,
        UserManager.DISALLOW_CONFIG_VPN,
        UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
        UserManager.DISALLOW_CONFIG_DATE_TIME,
        UserManager.DISALLOW_ADD_USER,
        // Prevents the user from modifying or uninstalling apps.
        UserManager.DISALLOW_APPS_CONTROL,
    )

    /** True when GardaTix is the Device Owner. */
    fun isDeviceOwner(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(context.packageName)

    /** Apply all policies. No-op when not yet Device Owner or when released. */
    fun apply(context: Context, reason: String) {
        // Both gates return before any DevicePolicyManager call, so a released device keeps
        // whatever policies the last successful apply left in place.
        if (!isDeviceOwner(context)) {
            FocusLog.w("policies", "not device owner, skipping", "reason" to reason)
            return
        }

        val cfg = ConfigStore.get(context)
        if (cfg.released) {
            FocusLog.w("policies", "device released, skipping", "reason" to reason)
            return
        }

        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = FocusAdminReceiver.component(context)
        // When restrictive is false, the restrictions are cleared rather than left alone, so
        // switching enforcing off undoes the restriction step on the next apply.
        val restrictive = cfg.enforcing

        FocusLog.i("policies", "applying", "reason" to reason,
            "restrictive" to restrictive, "flavor" to "prod")

        // Support message shown to users when something is blocked.
        step("support message") {
            dpm.setShortSupportMessage(admin, "Blocked by GardaTix.")
        }

        // Lock the Home app: GardaTix is the only HOME activity.
        step("persistent home") {
            // The filter carries both HOME and DEFAULT, matching the Home intent as resolved with
            // MATCH_DEFAULT_ONLY, the same query resolvedHome makes below.
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(
                admin,
                filter,
                ComponentName(context, HomeActivity::class.java),
            )
        }

        // Grant the notification and SMS permissions with no runtime prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            step("notification permission") {
                dpm.setPermissionGrantState(admin, context.packageName,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }
        step("sms permission") {
            dpm.setPermissionGrantState(admin, context.packageName,
                android.Manifest.permission.SEND_SMS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }

        // Re-assert the notification permission grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            step("notification permission") {
                dpm.setPermissionGrantState(admin, context.packageName,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }

        // In the restrictive branch, forceAutoTime is only ever called with true; the other branch
        // never calls it, so automatic time is left as it was.
        if (restrictive) {
            step("user restrictions") {
                // All restrictions run inside one step, so an exception partway through skips the
                // rest of the list but not the later steps.
                RESTRICTIONS.forEach { dpm.addUserRestriction(admin, it) }
            }
            // Lock date/time to automatic (network) time.
            step("automatic time") { forceAutoTime(dpm, admin, true) }
        } else {
            // Clearing runs for every entry even when none was set.
            step("clear user restrictions") {
                RESTRICTIONS.forEach { dpm.clearUserRestriction(admin, it) }
            }
        }

        // Always-on VPN pointed at our own package while DNS filtering is
        // enabled; the lockdown flag blocks connections without the VPN.
        // Cleared again only when it still points at us.
        step("always-on VPN") {
            val pkg = context.packageName
            // With enforcing and dns.enabled both true, the VPN is set to this package with
            // dns.lockdown as the lockdown flag. If either is false and the current always-on
            // package equals ours, it is cleared with null. An always-on VPN belonging to another
            // package is left untouched.
            if (restrictive && cfg.dns.enabled) {
                dpm.setAlwaysOnVpnPackage(admin, pkg, cfg.dns.lockdown)
            } else if (dpm.getAlwaysOnVpnPackage(admin) == pkg) {
                dpm.setAlwaysOnVpnPackage(admin, null, false)
            }
            // The package is read back after the change, so the log shows what the system now
            // holds rather than what was requested.
            FocusLog.i("policies", "always-on VPN",
                "package" to dpm.getAlwaysOnVpnPackage(admin), "lockdown" to cfg.dns.lockdown)
        }

        // Managed Chrome policies, isolated so a failure here can't break the
        // rest of enforcement.
        step("chrome policies") {
            ChromePolicies.apply(context, reason)
        }

        // Diagnostic: confirm GardaTix is still the resolved HOME app.
        val resolvedHome = resolvedHome(context)
        // resolvedHome is null when nothing resolves, which also differs from the package name and
        // triggers the warning.
        if (resolvedHome != context.packageName) {
            FocusLog.w("policies", "HOME does not resolve to GardaTix",
                "resolved" to resolvedHome)
        }
        // These checks only warn; nothing here requests the exemption or the usage access.
        if (!isIgnoringBatteryOptimizations(context)) {
            FocusLog.w("policies", "battery optimisation still active for GardaTix")
        }
        if (!ForegroundGuard.hasUsageAccess(context)) {
            FocusLog.w("policies", "usage access not granted")
        }

        FocusLog.i("policies", "applied", "home" to resolvedHome)
    }

    /**
     * Lock date/time to the network (automatic) clock. On Android 11+ automatic
     * time is only switched on, never off; older versions set the requirement.
     */
    fun forceAutoTime(dpm: DevicePolicyManager, admin: ComponentName, on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (on) dpm.setAutoTimeEnabled(admin, true)
            return
        }
        // Reached only below API 30, where passing false also lifts the requirement.
        @Suppress("DEPRECATION") dpm.setAutoTimeRequired(admin, on)
    }

    /** Returns the package resolved as the current HOME app, or null. */
    fun resolvedHome(context: Context): String? {
        val info = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // The result is null when nothing resolves; when several HOME apps exist and none is
        // preferred, resolveActivity may return the system resolver, whose package is not a
        // launcher's.
        return info?.activityInfo?.packageName
    }

    /** True when GardaTix is exempt from battery optimisation (Doze). */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** The restrictions from [RESTRICTIONS] currently in effect on this device. */
    fun activeRestrictions(context: Context): List<String> {
        val um = context.getSystemService(UserManager::class.java)
        // Only the listed keys are checked, and hasUserRestriction reports restrictions from any
        // source, so an entry can appear even when this app did not set it.
        return RESTRICTIONS.filter { um.hasUserRestriction(it) }
    }

    /**
     * Runs one policy step in isolation. A failure here is logged (with `step`
     * tagged) but never propagates, so one failing policy can never block the
     * rest of enforcement.
     */
    private inline fun step(name: String, block: () -> Unit) {
        // Because step is inline, block is inlined too, so a return inside it would leave apply
        // itself; only Exception is caught, so an Error still propagates.
        try {
            block()
        } catch (e: Exception) {
            FocusLog.e("policies", "step failed", e, "step" to name)
        }
    }
}
