/*
 * Turns one JSON ledger entry into a flat receipt row and derives a one-line summary of how the
 * artifact travelled and what it cost. The entry holds a required "record" object plus optional
 * "settlement" and "delivered" objects. Route parsing for the hop list is handed to Route.parse.
 */
package org.garvavex.botlink.desk

import org.json.JSONObject

/** One receipt/record line. */
data class RecordRow(
    val counter: Long,
    val mandateId: String,
    val agent: String,
    val name: String,
    val bytes: Long,
    val charge: Long,
    val balanceAfter: Long,
    val artifactHash: String,
    val receiptId: String,
    val settlementTx: String,
    val settlementMode: String,
    val deliveredHash: String?,
    val deliveredOk: Boolean?,
    val finishedAt: Long,
    val route: List<Hop> = emptyList(),
    /** "transfer" | "message". */
    val action: String = "transfer",
    /** How the artifact travelled, e.g. "relay", "local", "lan", "bluetooth", "mixed", "origin-relay". */
    val path: String = "relay",
    /** Relay-metered bytes. */
    val relayBytes: Long = 0,
    /** Rate per MiB (0 if absent). */
    val ratePerMib: Long = 0,
) {
    /** Human path line from the record fields — relay/local/lan, and what was charged. */
    val pathLine: String
        get() = when {
            // "origin-relay" is checked first, so it wins even when the charge is nonzero or the
            // action is a message.
            path == "origin-relay" -> "own relay · free tier"
            // The path is ignored for messages, so a free message always reads as local.
            action == "message" && charge == 0L -> "message · local · free"
            // For example, relayBytes 4096 and ratePerMib 50 give "message · relay 4096 B @
            // 50/MiB".
            action == "message" -> "message · relay $relayBytes B @ $ratePerMib/MiB"
            // A free non-message names its medium, and unknown paths pass through as written, so
            // "relay" gives "free · relay". Charged rows fall to the relay line, where a "mixed"
            // path adds " · rest Wi-Fi free".
            charge == 0L -> "free · " + when (path) {
                "lan" -> "Wi-Fi"
                "bluetooth" -> "Bluetooth"
                "local" -> "this PC"
                else -> path
            }
            else -> "relay $relayBytes B @ $ratePerMib/MiB" +
                (if (path == "mixed") " · rest Wi-Fi free" else "")
        }

    companion object {
        fun parse(entry: JSONObject): RecordRow? {
            // Null is returned only when "record" is absent or not an object. Every other missing
            // field takes the optX default: 0, "", or the stated fallback.
            val rec = entry.optJSONObject("record") ?: return null
            // Without a settlement object, both settlement fields become empty strings.
            val st = entry.optJSONObject("settlement")
            val dl = entry.optJSONObject("delivered")
            // deliveredOk stays null unless "delivered" has an "ok" key, which keeps "unknown"
            // apart from false. A blank delivered hash is stored as null.
            return RecordRow(
                counter = rec.optLong("counter"),
                mandateId = rec.optString("mandate_id"),
                agent = rec.optString("agent_id"),
                name = rec.optString("artifact_name"),
                bytes = rec.optLong("bytes"),
                charge = rec.optLong("charge"),
                balanceAfter = rec.optLong("balance_after"),
                artifactHash = rec.optString("artifact_hash"),
                receiptId = rec.optString("receipt_id"),
                settlementTx = st?.optString("tx_hash").orEmpty(),
                settlementMode = st?.optString("mode").orEmpty(),
                deliveredHash = dl?.optString("hash")?.takeIf { it.isNotBlank() },
                deliveredOk = if (dl != null && dl.has("ok")) dl.optBoolean("ok") else null,
                finishedAt = rec.optLong("finished_at"),
                route = Route.parse(rec.optJSONArray("route")),
                action = rec.optString("action", "transfer"),
                path = rec.optString("path", "relay"),
                relayBytes = rec.optLong("relay_bytes"),
                ratePerMib = rec.optJSONObject("rate")?.optLong("stroops_per_mib") ?: 0,
            )
        }
    }
}
