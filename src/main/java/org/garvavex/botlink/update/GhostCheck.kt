/*
 * Wording for a "ghost" package: one the installer still knows by name though it is not installed
 * for this user, as after an uninstall that kept its data or an install for another user, so an
 * install under that name fails as incompatible.
 */
package org.garvavex.botlink.update

object GhostCheck {
    enum class Kind { LEFTOVER }

    fun warning(label: String, kind: Kind): String = when (kind) {
        Kind.LEFTOVER -> "Android still keeps a copy of $label (kept data or another user). Remove it in Settings, then Install."
    }

    fun message(label: String, kind: Kind?): String =
        kind?.let { warning(label, it) } ?: "Android refused $label as incompatible with a copy it still knows. Transfer discarded."
}
