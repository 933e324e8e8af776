package org.garvavex.botlink.update

/**
 * Bot Link may replace the other Stellar suite apps when the incoming APK is signed
 * by the house signer or FlipSend’s signer. Self-replace stays blocked.
 */
object ReplaceGate {

    const val SELF_PACKAGE = "org.garvavex.botlink"

    /** Package prefixes of the Stellar suite; a prefix without its trailing dot also matches. */
    val STELLAR_PREFIXES = listOf("org.garvavex.", "com.garvavex.", "app.stellar.")

    const val HOUSE_SIGNER = "fac61745"
    const val FLIPSEND_SIGNER = "7994727d"

    val ALLOWED_SIGNERS = listOf(HOUSE_SIGNER, FLIPSEND_SIGNER)

    enum class Action { INSTALL, UPGRADE, REINSTALL }

    data class Verdict(
        val ok: Boolean,
        val status: String,
        val message: String,
        val action: Action? = null,
    ) {
        fun wireStatus(): String = if (ok) status else "failed:$status"
    }

    /** True when the package is on the replace allowlist. */
    fun allowedPackage(packageName: String): Boolean {
        if (packageName.isBlank() || packageName == SELF_PACKAGE) return false
        return STELLAR_PREFIXES.any { packageName.startsWith(it) || packageName == it.removeSuffix(".") }
    }

    fun allowedSigner(sha256: String): Boolean {
        val n = ApkGate.normalizeCert(sha256)
        return ALLOWED_SIGNERS.any { n.startsWith(it) }
    }

    fun sameCert(a: String, b: String): Boolean =
        ApkGate.normalizeCert(a) == ApkGate.normalizeCert(b)

    /**
     * Verdict for a staged allowlist APK.
     * [installed] null means missing; FlipSend does not get first install here.
     *
     * Rules:
     * - Package off the allowlist or signer off the list -> reject.
     * - Not installed -> INSTALL (except FlipSend).
     * - Same cert + higher versionCode -> UPGRADE.
     * - Same cert + same or lower versionCode -> reject (never downgrade).
     * - Different cert -> REINSTALL.
     */
    fun check(incoming: ApkGate.ApkInfo, installed: ApkGate.ApkInfo?): Verdict {
        if (!allowedPackage(incoming.packageName)) {
            return Verdict(
                false,
                if (incoming.packageName == SELF_PACKAGE) "rejected_self" else "rejected_package",
                if (incoming.packageName == SELF_PACKAGE) {
                    "Bot Link will not replace itself."
                } else {
                    "Refused ${incoming.packageName}. Only Stellar suite packages may be replaced this way."
                },
            )
        }
        if (!allowedSigner(incoming.certSha256)) {
            return Verdict(
                false,
                "rejected_signer",
                "Refused signer ${ApkGate.normalizeCert(incoming.certSha256).take(8)}…. " +
                    "Replace stays on $HOUSE_SIGNER or $FLIPSEND_SIGNER.",
            )
        }
        if (installed == null) {
            // Bot Link never sideloads a first copy of FlipSend.
            if (incoming.packageName == "org.garvavex.stellarsend") {
                return Verdict(
                    false,
                    "rejected_missing",
                    "FlipSend is not installed. Bot Link will not sideload a first copy.",
                )
            }
            return Verdict(
                true,
                "ok",
                "${incoming.packageName} is not installed. Will sideload on house/FlipSend signer.",
                Action.INSTALL,
            )
        }
        if (installed.packageName != incoming.packageName) {
            return Verdict(
                false,
                "rejected_package",
                "Installed package ${installed.packageName} does not match ${incoming.packageName}.",
            )
        }
        if (sameCert(incoming.certSha256, installed.certSha256)) {
            if (incoming.versionCode <= installed.versionCode) {
                return Verdict(
                    false,
                    "rejected_version",
                    "Never downgrade. Incoming ${incoming.versionCode} is not higher than ${installed.versionCode}.",
                )
            }
            return Verdict(
                true,
                "ok",
                "${incoming.packageName} ${incoming.versionCode} is newer on the same cert. Upgrade, no uninstall.",
                Action.UPGRADE,
            )
        }
        // Cert changed; allowlist already passed. Uninstall, then install.
        return Verdict(
            true,
            "ok",
            "${incoming.packageName} is on a different cert. Uninstall, then install the staged APK.",
            Action.REINSTALL,
        )
    }

    /** True when the OS rejected an upgrade because signatures differ. */
    fun isIncompatible(installMessage: String): Boolean =
        installMessage.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE") ||
            installMessage.contains("signatures do not match", ignoreCase = true)

    /** UI + ghost follow-up when an install fails with incompatible update. */
    enum class IncompatibleAction { NONE, GHOST, REINSTALL }

    /**
     * What to do after a PackageInstaller failure.
     * - Not an allowlist package, FlipSend, or not an incompatible-update failure: NONE.
     * - Not visible: GHOST.
     * - Visible, reinstall not tried yet: REINSTALL; otherwise NONE.
     */
    fun onIncompatible(
        packageName: String,
        installMessage: String,
        alreadyReinstall: Boolean,
        visible: Boolean,
    ): IncompatibleAction {
        if (!allowedPackage(packageName) || packageName == "org.garvavex.stellarsend") {
            return IncompatibleAction.NONE
        }
        if (!isIncompatible(installMessage)) return IncompatibleAction.NONE
        if (!visible) return IncompatibleAction.GHOST
        return if (alreadyReinstall) IncompatibleAction.NONE else IncompatibleAction.REINSTALL
    }

    /** True when a failed upgrade should move to uninstall pass (allowlist packages). */
    fun retryAsReinstall(packageName: String, installMessage: String, alreadyReinstall: Boolean): Boolean {
        if (alreadyReinstall) return false
        if (!allowedPackage(packageName) || packageName == "org.garvavex.stellarsend") return false
        return isIncompatible(installMessage)
    }
}
