package com.gardatix.config

import android.content.Context
import org.json.JSONObject
import java.io.File

/** Reads the config from files/config.json; a missing file or key reads as false. */
object ConfigStore {

    /** The stored config, read afresh on each call. */
    fun get(context: Context): Config {
        val file = File(context.filesDir, "config.json")
        val json = if (file.exists()) JSONObject(file.readText()) else JSONObject()
        val dns = json.optJSONObject("dns") ?: JSONObject()
        return Config(
            enforcing = json.optBoolean("enforcing"),
            released = json.optBoolean("released"),
            grayscale = json.optBoolean("grayscale"),
            dns = DnsConfig(enabled = dns.optBoolean("enabled"), lockdown = dns.optBoolean("lockdown")),
        )
    }
}
