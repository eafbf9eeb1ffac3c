package com.gardatix

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** The device admin component that makes GardaTix the Device Owner. */
class FocusAdminReceiver : DeviceAdminReceiver() {

    companion object {
        /** This receiver's component, the admin passed to DevicePolicyManager. */
        fun component(context: Context) = ComponentName(context, FocusAdminReceiver::class.java)
    }
}
