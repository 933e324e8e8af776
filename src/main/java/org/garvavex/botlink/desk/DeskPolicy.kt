/*
 * The phone's standing policy for agent requests: whether agents are paused, the default mode and
 * how many minutes a request waits before it expires.
 */
package org.garvavex.botlink.desk

data class DeskPolicy(
    val paused: Boolean = false,
    val default: String = "auto_under_cap",
    val expiryMinutes: Int = 10,
)
