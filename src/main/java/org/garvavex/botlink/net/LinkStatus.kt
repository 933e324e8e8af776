/*
 * An immutable snapshot of LAN, relay, usage-meter and plan state that LinkHub replaces wholesale
 * through copy; the defaults describe an idle hub before any callback.
 */
package org.garvavex.botlink.net

data class LinkStatus(
    val lanDetail: String = "LAN idle",
    val lanPeer: Boolean = false,
    val relayDetail: String = "Relay idle",
    val relayUp: Boolean = false,
    val lastError: String? = null,
    val ipv4: String? = null,
    val relayTier: String = "",
    val relayUsed: Long = 0,
    val relayLimit: Long = 0,
    val relayEnforced: Boolean = false,
    // Plan allowance mirrored from the signed-in credential.
    val planTier: String = "free",
    val planLimit: Long = 100_000_000L,
    val planEnforced: Boolean = true,
)
