/*
 * Builds the QUERY_PIPE intent aimed at FlipSend and turns its outcomes into a Status, whose
 * settingsLine gives the settings text. initial gives the status before any answer from the
 * install and resolve checks. parseActivityResult maps the extras FlipSend sends back to Paired,
 * Unpaired or Unknown through parsePairedExtra.
 */
package org.garvavex.botlink.flipsend

import android.content.Intent

/**
 * Optional on-device QUERY_PIPE shim; maps FlipSend's answer to a display status.
 */
object FlipSendPipe {
    const val EXTRA_PAIRED = "paired"

    enum class Status {
        Missing,
        NotExported,
        /** resolveActivity succeeded — waiting for FlipSend */
        Advertised,
        /** FlipSend returned paired = true */
        Paired,
        /** FlipSend returned paired = false */
        Unpaired,
        Unknown;

        fun settingsLine(): String = when (this) {
            Missing -> "FlipSend missing"
            NotExported -> "not exported — Bot Link room on the same relay"
            Advertised -> "exported — waiting for FlipSend"
            Paired -> "FlipSend says paired (Bot Link still uses its own room)"
            Unpaired -> "FlipSend says unpaired — Bot Link sidecar still works"
            Unknown -> "QUERY_PIPE present but FlipSend did not answer"
        }
    }

    /**
     * setPackage limits resolution to FlipSend's package, so another app declaring the same action
     * does not match.
     */
    fun queryIntent(): Intent =
        Intent(FlipSendDetector.ACTION_QUERY_PIPE)
            .setPackage(FlipSendDetector.FLIPSEND_PACKAGE)

    /**
     * The checks run in order, so being uninstalled wins: (false, true) gives Missing, (true,
     * false) gives NotExported and (true, true) gives Advertised.
     */
    fun initial(installed: Boolean, advertised: Boolean): Status = when {
        !installed -> Status.Missing
        !advertised -> Status.NotExported
        else -> Status.Advertised
    }

    /** Parse `paired` key from ActivityResult extras; absence → Unknown. */
    fun parsePairedExtra(hasExtra: Boolean, paired: Boolean): Status = when {
        !hasExtra -> Status.Unknown
        paired -> Status.Paired
        else -> Status.Unpaired
    }

    /** Accepts `paired` as a Boolean or a "true"/"false" string; anything else → Unknown. */
    fun parseActivityResult(resultCode: Int, extras: Map<String, Any?>?): Status {
        // Null extras and a missing key both count as FlipSend giving no answer.
        if (extras == null) return Status.Unknown
        if (!extras.containsKey(EXTRA_PAIRED)) return Status.Unknown
        // A Boolean is used as is. A String counts as paired only if it equals "true" ignoring
        // case, so "TRUE" gives Paired and "no" gives Unpaired. Any other type, null included,
        // returns Unknown.
        val paired = when (val v = extras[EXTRA_PAIRED]) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            else -> return Status.Unknown
        }
        return parsePairedExtra(hasExtra = true, paired = paired)
    }
}
