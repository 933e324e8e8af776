/*
 * Decides whether an arrived APK may replace the installed one, using only package name,
 * signing-certificate fingerprint and version code. check applies the rules in a fixed order and
 * returns the first failure as a Verdict with a short status code and a readable message. If every
 * rule passes, it returns an ok Verdict. Fingerprints are normalized before each comparison, so
 * colons, spaces and letter case never cause a mismatch.
 */
package org.garvavex.botlink.update

/**
 * The policy for FlipSend updates: a pure function from (what arrived, what is installed)
 * to accept or refuse, with no Android types in it.
 *
 * The rules:
 *  1. Only the FlipSend package may be installed this way.
 *  2. Signer 7994727d only.
 *  3. FlipSend must already be installed, as FlipSend on the right signer.
 *  4. Never downgrade. Version code must be strictly greater than what is installed.
 *
 * It refuses early and says why.
 */
object ApkGate {
    /** The release signer. Compare by prefix. */
    const val SIGNER_PREFIX = "7994727d"

    /** FlipSend's applicationId. */
    const val TARGET_PACKAGE = "org.garvavex.stellarsend"

    /** What a package looks like, reduced to the three facts the gate decides on. */
    data class ApkInfo(
        val packageName: String,
        /** SHA-256 of the signing certificate, hex. Case and colons are normalized away. */
        val certSha256: String,
        val versionCode: Long,
    )

    /**
     * ok is true only with status "ok"; refusals use rejected_package, rejected_signer,
     * rejected_missing or rejected_version.
     */
    data class Verdict(val ok: Boolean, val status: String, val message: String)

    /** Strip the ways a fingerprint gets spelled so ABCD:ef:01 and abcdef01 compare equal. */
    fun normalizeCert(sha256: String): String =
        sha256.lowercase().replace(":", "").replace(" ", "").trim()

    /** True when the cert belongs to FlipSend's key (compare by the 8-char prefix). */
    fun signerMatches(sha256: String): Boolean =
        normalizeCert(sha256).startsWith(SIGNER_PREFIX)

    /**
     * The one decision. [incoming] is the APK that arrived; [installed] is this device's current
     * FlipSend, or null when FlipSend is not installed at all.
     */
    fun check(incoming: ApkInfo, installed: ApkInfo?): Verdict {
        /**
         * The package is checked first, so a foreign APK is refused before its signer is looked
         * at.
         */
        if (incoming.packageName != TARGET_PACKAGE) {
            return Verdict(
                false,
                "rejected_package",
                "Refused ${incoming.packageName}. Only $TARGET_PACKAGE may be installed this way.",
            )
        }
        /**
         * After normalizing, the incoming fingerprint must start with SIGNER_PREFIX; the message
         * shows its first 8 normalized characters.
         */
        if (!signerMatches(incoming.certSha256)) {
            return Verdict(
                false,
                "rejected_signer",
                "Refused signer ${normalizeCert(incoming.certSha256).take(8)}…. " +
                    "FlipSend stays on $SIGNER_PREFIX.",
            )
        }
        /**
         * A correctly signed APK is still refused when nothing is installed, so this path can only
         * upgrade an existing copy.
         */
        if (installed == null) {
            return Verdict(
                false,
                "rejected_missing",
                "FlipSend is not installed. Bot Link will not sideload a first copy.",
            )
        }
        /**
         * The installed copy must pass the same package and signer checks as the incoming one.
         */
        if (installed.packageName != TARGET_PACKAGE) {
            return Verdict(
                false,
                "rejected_package",
                "Installed package ${installed.packageName} is not FlipSend.",
            )
        }
        if (!signerMatches(installed.certSha256)) {
            return Verdict(
                false,
                "rejected_signer",
                "Installed FlipSend is not on signer $SIGNER_PREFIX. Will not replace it.",
            )
        }
        /**
         * A prefix match is not enough: the full normalized fingerprints must be identical. For
         * example, "7994727D:AB" and "7994727dab" pass, while two certificates sharing only the
         * prefix are refused.
         */
        if (normalizeCert(incoming.certSha256) != normalizeCert(installed.certSha256)) {
            return Verdict(
                false,
                "rejected_signer",
                "Refused signer ${normalizeCert(incoming.certSha256).take(8)}…. " +
                    "It is not the certificate of the installed FlipSend.",
            )
        }
        /**
         * An equal version counts as a downgrade: with 42 installed, incoming 42 is refused and 43
         * passes.
         */
        if (incoming.versionCode <= installed.versionCode) {
            return Verdict(
                false,
                "rejected_version",
                "Never downgrade. Incoming ${incoming.versionCode} is not higher " +
                    "than ${installed.versionCode}.",
            )
        }
        /**
         * Reached only when all seven preceding checks pass.
         */
        return Verdict(
            true,
            "ok",
            "FlipSend ${incoming.versionCode} is newer and on signer $SIGNER_PREFIX.",
        )
    }
}
