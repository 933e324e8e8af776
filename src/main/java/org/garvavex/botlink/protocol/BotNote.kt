/*
 * Holds one botlink message and converts it to and from a wire JSON object. toPlainJson writes
 * fixed core keys, and adds optional keys only when they carry a value. fromPlainJson reads that
 * shape back and fills defaults for anything missing or blank. Enums travel as lowercase names, so
 * a written note parses back to the same kind, status and direction.
 */
package org.garvavex.botlink.protocol

import java.util.UUID
import org.json.JSONObject

/**
 * One botlink message as it is serialized on the wire.
 *
 *  - `x402` holds a raw JSON object, kept as text and written back as a nested object.
 *  - `sep7` / `signedXdr` are carried verbatim; [paid] is a plain flag.
 */
data class BotNote(
    val id: String,
    val from: String,
    val kind: NoteKind,
    val text: String,
    val wantsAction: Boolean,
    val createdAt: Long,            // epoch ms
    val status: NoteStatus,
    val decisionAt: Long? = null,
    val ref: String? = null,
    val direction: Direction,
    val html: String? = null,
    val cents: Int? = null,
    val x402: String? = null,       // raw x402 JSON object, as text
    val sep7: String? = null,
    val signedXdr: String? = null,
    val paid: Boolean = false,
) {
    enum class Direction { IN, OUT }

    /** JSON as it goes over the wire; optional fields are only written when set. */
    fun toPlainJson(): JSONObject {
        // v=1 and the core keys are always put. With org.json, putting a null decisionAt or ref
        // removes the key, so those are absent when unset.
        val o = JSONObject()
            .put("v", 1)
            .put("id", id)
            .put("from", from)
            .put("kind", kind.wire())
            .put("text", text)
            .put("wantsAction", wantsAction)
            .put("createdAt", createdAt)
            .put("status", status.name.lowercase())
            .put("decisionAt", decisionAt)
            .put("ref", ref)
            .put("direction", direction.name.lowercase())
        if (!html.isNullOrBlank()) o.put("html", html)
        // cents is written only when positive, which matches the parse side, where 0 or a missing
        // value becomes null.
        if (cents != null && cents > 0) o.put("cents", cents)
        // x402 is re-parsed so it nests as an object rather than a quoted string; the stored text
        // must be a JSON object or the JSONObject constructor throws.
        if (!x402.isNullOrBlank()) o.put("x402", JSONObject(x402))
        if (!sep7.isNullOrBlank()) o.put("sep7", sep7)
        if (!signedXdr.isNullOrBlank()) o.put("signedXdr", signedXdr)
        if (paid) o.put("paid", true)
        return o
    }

    companion object {
        const val MAX_CHARS = 2000
        /**
         * Applied to html while parsing, via take, so a longer payload is truncated rather than
         * rejected.
         */
        const val MAX_HTML = 100_000
        const val MAX_BLURB = 280

        fun newId(): String = UUID.randomUUID().toString()

        /** Lenient parse: missing fields get defaults. */
        fun fromPlainJson(obj: JSONObject, fallbackDirection: Direction): BotNote {
            // A missing key gives an empty string from optString, which falls to PENDING; matching
            // ignores case, so "Rejected_Seed" parses as REJECTED_SEED.
            val status = when (obj.optString("status").lowercase()) {
                "held" -> NoteStatus.HELD
                "approved" -> NoteStatus.APPROVED
                "denied" -> NoteStatus.DENIED
                "sent" -> NoteStatus.SENT
                "rejected_seed" -> NoteStatus.REJECTED_SEED
                else -> NoteStatus.PENDING
            }
            // Only an explicit in or out is used; anything else takes the caller's
            // fallbackDirection.
            val direction = when (obj.optString("direction").lowercase()) {
                "out" -> Direction.OUT
                "in" -> Direction.IN
                else -> fallbackDirection
            }
            // A blank id gets a fresh UUID and a blank from becomes unknown. A decisionAt of 0 or
            // missing becomes null, createdAt defaults to parse time, and signedXdr falls back to
            // an xdr key.
            return BotNote(
                id = obj.optString("id").ifBlank { newId() },
                from = obj.optString("from").ifBlank { "unknown" },
                kind = NoteKind.parse(obj.optString("kind")),
                text = obj.optString("text"),
                wantsAction = obj.optBoolean("wantsAction", false),
                createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                status = status,
                decisionAt = obj.optLong("decisionAt").takeIf { it > 0 },
                ref = obj.optString("ref").takeIf { it.isNotBlank() },
                direction = direction,
                html = obj.optString("html").takeIf { it.isNotBlank() }?.take(MAX_HTML),
                cents = obj.optInt("cents").takeIf { it > 0 },
                x402 = obj.optJSONObject("x402")?.toString(),                     // raw pass-through
                sep7 = obj.optString("sep7").takeIf { it.isNotBlank() },
                signedXdr = obj.optString("signedXdr").takeIf { it.isNotBlank() }
                    ?: obj.optString("xdr").takeIf { it.isNotBlank() },           // accept xdr alias
                paid = obj.optBoolean("paid", false),
            )
        }
    }
}
