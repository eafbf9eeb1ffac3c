package com.gardatix.browser

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Bundle
import com.gardatix.FocusAdminReceiver
import com.gardatix.FocusLog
import com.gardatix.config.ConfigStore

/** Chrome's managed configuration, set through the Device Owner. */
object ChromePolicies {

    const val CHROME = "com.android.chrome"

    /** While enforcing, turns off incognito and Chrome's own DNS; otherwise clears both. */
    fun apply(context: Context, reason: String) {
        val enforcing = ConfigStore.get(context).enforcing
        val bundle = Bundle()
        if (enforcing) {
            bundle.putInt("IncognitoModeAvailability", 1)
            bundle.putString("DnsOverHttpsMode", "off")
        }
        context.getSystemService(DevicePolicyManager::class.java)
            .setApplicationRestrictions(FocusAdminReceiver.component(context), CHROME, bundle)
        FocusLog.i("chrome", "policies set", "reason" to reason, "enforcing" to enforcing)
    }
}
