package com.gardatix.config

/** The stored config; see [ConfigStore]. */
data class Config(
    val enforcing: Boolean = false,
    val released: Boolean = false,
    val grayscale: Boolean = false,
    val dns: DnsConfig = DnsConfig(),
)

/** DNS filtering: [enabled] sets the always-on VPN, [lockdown] blocks traffic without it. */
data class DnsConfig(val enabled: Boolean = false, val lockdown: Boolean = false)
