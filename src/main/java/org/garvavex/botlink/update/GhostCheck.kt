/*
 * Wording for a "ghost" package: one the installer still knows by name though it is not installed
 * for this user, so an install under that name fails as incompatible.
 */
package org.garvavex.botlink.update

object GhostCheck {
    enum class Kind { OTHER_USER, DATA_KEPT }

    fun warning(label: String, kind: Kind): String = when (kind) {
        Kind.OTHER_USER -> "$label is still installed for another user on this phone. Remove it there first, then Install."
        Kind.DATA_KEPT -> "$label was uninstalled with its data kept. Clear it in Settings, then Install."
    }

    fun message(label: String, kind: Kind?): String =
        kind?.let { warning(label, it) } ?: "Android refused $label as incompatible with a copy it still knows. Transfer discarded."
}
