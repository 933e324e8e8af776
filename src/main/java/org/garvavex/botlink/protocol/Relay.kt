/*
 * The relay's side of the wire: the join message, the meter the relay answers with, the plan
 * allowance and its caption lines, and the binary frames (an 8-byte big-endian type, a 4-byte
 * big-endian payload length, then the payload) that carry envelopes over the relay and the LAN.
 */
package org.garvavex.botlink.protocol

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.garvavex.botlink.crypto.NoteCrypto
import org.json.JSONObject

object Relay {
    /** Bytes before the payload: type at 0..7, payload length at 8..11. */
    const val HEADER = 12

    /** Who is joining; email, elite and productId come from sign-in, appId and quotaKey from the join. */
    data class Credential(
        val email: String = "",
        val elite: Boolean = false,
        val productId: String = "",
        val appId: String = "",
        val quotaKey: String = "",
    )

    /** The plan's monthly relay allowance in bytes. */
    data class Allowance(
        val tier: String = "free",
        val limit: Long = 100_000_000L,
        val enforced: Boolean = true,
    )

    /** The relay's answer to a join: its own tier and byte count, and an error such as "quota". */
    data class Meter(
        val ok: Boolean,
        val tier: String = "",
        val used: Long = 0,
        val limit: Long = 0,
        val enforced: Boolean = false,
        val error: String? = null,
    )

    data class Frame(val type: Int, val payload: ByteArray)

    /** The elite plan needs both the flag and the product it was bought as; everyone else is free. */
    fun allowance(email: String, elite: Boolean, productId: String): Allowance =
        if (elite && email.isNotBlank() && productId.isNotBlank()) Allowance("elite", 0L, false)
        else Allowance()

    /** Returns null for text that is not a JSON object with an ok field. */
    fun parseMeter(text: String): Meter? {
        val o = Wire.parse(text) ?: return null
        if (!o.has("ok")) return null
        return Meter(
            ok = o.optBoolean("ok"),
            tier = o.optString("tier"),
            used = o.optLong("used"),
            limit = o.optLong("limit"),
            enforced = o.optBoolean("enforced"),
            error = if (o.isNull("error")) null else o.optString("error"),
        )
    }

    /** Blocked when the relay says "quota", or when an enforced meter has reached its limit. */
    fun blocked(meter: Meter?, allowance: Allowance): Boolean {
        if (meter == null) return false
        if (meter.error == "quota") return true
        val limit = limitOf(meter, allowance)
        return meter.enforced && allowance.enforced && limit > 0 && meter.used >= limit
    }

    fun quotaNotice(meter: Meter, allowance: Allowance): String =
        if (blocked(meter, allowance)) "Relay allowance used up (${usageLine(meter, allowance)}). The LAN link still works."
        else "Relay refused: ${meter.error ?: "unknown"}"

    fun usageLine(meter: Meter?, allowance: Allowance): String {
        val used = meter?.used ?: 0L
        val limit = limitOf(meter, allowance)
        return if (limit > 0) "${megabytes(used)} of ${megabytes(limit)} used" else "${megabytes(used)} used"
    }

    /** The relay's own limit when it gives one, else the plan's. */
    private fun limitOf(meter: Meter?, allowance: Allowance): Long = meter?.limit?.takeIf { it > 0 } ?: allowance.limit

    fun planLine(allowance: Allowance): String {
        val name = allowance.tier.replaceFirstChar { it.uppercase() }
        return if (allowance.enforced && allowance.limit > 0) "$name plan · ${megabytes(allowance.limit)} a month"
        else "$name plan · no relay cap"
    }

    private fun megabytes(bytes: Long): String = "%.1f MB".format(bytes / 1_000_000.0)

    /** Hex SHA-256 of the pairing secret: the relay counts bytes per pairing without learning it. */
    fun quotaKey(secret: ByteArray): String =
        NoteCrypto.hex(NoteCrypto.sha256(secret))

    fun joinMessage(roomId: String, role: String, credential: Credential): String =
        JSONObject().put("v", Wire.VERSION).put("op", "join").put("room", roomId).put("role", role)
            .put("email", credential.email).put("elite", credential.elite)
            .put("productId", credential.productId).put("appId", credential.appId)
            .put("quotaKey", credential.quotaKey).toString()

    fun encodeFrame(type: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER + payload.size).putLong(type.toLong()).putInt(payload.size)
            .put(payload).array()

    /** Returns null unless [full] is exactly one frame. */
    fun decodeFrame(full: ByteArray): Frame? {
        if (full.size < HEADER) return null
        val buf = ByteBuffer.wrap(full)
        val type = buf.getLong()
        val len = buf.getInt()
        if (len < 0 || full.size != HEADER + len || type !in 0..Int.MAX_VALUE.toLong()) return null
        return Frame(type.toInt(), full.copyOfRange(HEADER, full.size))
    }

    /** Joins bytes that arrive in pieces back into whole frames. */
    class FrameAssembler {
        private val pending = ByteArrayOutputStream()

        fun push(bytes: ByteArray): List<Frame> {
            pending.write(bytes)
            val frames = mutableListOf<Frame>()
            val data = pending.toByteArray()
            var at = 0
            while (data.size - at >= HEADER) {
                val len = ByteBuffer.wrap(data, at + 8, 4).getInt()
                // A negative length can never complete: the rest is dropped.
                if (len < 0) {
                    at = data.size
                    break
                }
                if (data.size - at < HEADER + len) break
                decodeFrame(data.copyOfRange(at, at + HEADER + len))?.let { frames += it }
                at += HEADER + len
            }
            pending.reset()
            pending.write(data, at, data.size - at)
            return frames
        }
    }
}
