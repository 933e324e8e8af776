/*
 * Models one approval request as decoded from the server's JSON. Parse in the companion builds it
 * field by field, turning absent or blank values into null or fixed defaults. Callers then use
 * isRegistration to tell registrations from actions, and effectiveDecision to get a status that
 * accounts for expiry.
 */
package org.garvavex.botlink.desk

import org.json.JSONObject

/** An approval request from the bot. */
data class Proposal(
    val id: String,
    val action: String,
    val target: String,
    val costAmount: Long?,
    val costAsset: String?,
    val costFiat: String?,
    val risk: String,
    val requestedAt: Long,
    val expiresAt: Long,
    val agent: String,
    val device: String,
    val decision: String,            // "pending" unless the server says otherwise
    val decidedAt: Long?,
    val decidedBy: String?,
    val reason: String?,
    val runState: String?,
    val runError: String?,
    val receiptId: String?,
    val transcriptUrl: String?,
    val needsSignature: Boolean,
    /** Structured preview, if the request carries one. */
    val approval: Map<String, Any?>?,
    /** Hop chain — empty when the request has none. */
    val route: List<Hop> = emptyList(),
    /** Display name of the origin; falls back to the agent. */
    val originName: String = "",
    /** "action" by default; "origin.register" for registrations. */
    val kind: String = "action",
    /** Registration: the signer's key_id. */
    val signerKey: String = "",
    /** Registration: the signer's network. */
    val signerNetwork: String = "",
) {
    /**
     * Only kind decides this, and parse sets kind to "action" when the key is missing.
     */
    val isRegistration: Boolean get() = kind == "origin.register"

    /**
     * Expiry is derived here rather than stored: with expiresAt 100, a pending request reads
     * "expired" at nowSec 100 or later and "pending" at 99, while any other decision is returned
     * as is whatever the time. nowSec and expiresAt must share a unit.
     */
    fun effectiveDecision(nowSec: Long): String =
        if (decision == "pending" && nowSec >= expiresAt) "expired" else decision

    companion object {
        /**
         * optString yields an empty string for a missing key, so blank text and the literal "null"
         * both become null here. optLong yields 0, so decidedAt and costAmount stay null unless
         * positive. needsSignature counts as true when the key is absent.
         */
        fun parse(o: JSONObject): Proposal {
            // With no cost object, all three cost fields end up null.
            val cost = o.optJSONObject("cost")
            // originName uses origin.name when it is not blank, else agent, and a missing signer
            // object leaves both signer fields empty.
            return Proposal(
                id = o.optString("id"),
                action = o.optString("action"),
                target = o.optString("target"),
                costAmount = cost?.optLong("amount")?.takeIf { it > 0 },
                costAsset = cost?.optString("asset")?.takeIf { it.isNotBlank() },
                costFiat = cost?.optString("fiat")?.takeIf { it.isNotBlank() },
                risk = o.optString("risk"),
                requestedAt = o.optLong("requested_at"),
                expiresAt = o.optLong("expires_at"),
                agent = o.optString("agent"),
                device = o.optString("device"),
                decision = o.optString("decision", "pending"),
                decidedAt = o.optLong("decided_at").takeIf { it > 0 },
                decidedBy = o.optString("decided_by").takeIf { it.isNotBlank() && it != "null" },
                reason = o.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                runState = o.optString("run_state").takeIf { it.isNotBlank() && it != "null" },
                runError = o.optString("run_error").takeIf { it.isNotBlank() && it != "null" },
                receiptId = o.optString("receipt_id").takeIf { it.isNotBlank() && it != "null" },
                transcriptUrl = o.optString("transcript_url").takeIf { it.isNotBlank() && it != "null" },
                needsSignature = o.optBoolean("needs_signature", true),
                approval = o.optJSONObject("approval")?.let { DeskJson.toMap(it) },
                route = Route.parse(o.optJSONArray("route")),
                originName = o.optJSONObject("origin")?.optString("name")
                    ?.takeIf { it.isNotBlank() } ?: o.optString("agent"),
                kind = o.optString("kind", "action"),
                signerKey = o.optJSONObject("signer")?.optString("key_id") ?: "",
                signerNetwork = o.optJSONObject("signer")?.optString("network") ?: "",
            )
        }
    }
}
