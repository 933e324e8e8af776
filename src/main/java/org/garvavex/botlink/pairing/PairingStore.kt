/*
 * Stores the pairing secret as hex, plus an actions-armed flag, in encrypted preferences and
 * builds Pairing objects from the secret. current() reads the stored hex, or creates and saves a
 * 10-byte random secret when none is present. rotate() always saves a new secret and clears the
 * armed flag. Both pass the bytes to materialize() for the derived values. The companion functions
 * convert secrets to and from the grouped Crockford Base32 code shown to users.
 */
package org.garvavex.botlink.pairing

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import org.garvavex.botlink.crypto.NoteCrypto

/**
 * The pairing secret is stored in EncryptedSharedPreferences backed by an
 * Android Keystore master key.
 *
 * On rotation the derived roomId/aesKey change with the secret, and rotate()
 * also disarms actions.
 */
class PairingStore(context: Context) {

    /**
     * Preference names are encrypted with AES-SIV, which is deterministic so lookups by name still
     * work, and values with AES-GCM, under a Keystore master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "botlink.pairing",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** Current pairing, generating one on first use. */
    fun current(): Pairing {
        val hex = prefs.getString(KEY_SECRET, null)
        // A missing or blank entry means no pairing yet; the new secret is saved first so later
        // calls return the same pairing.
        val secret = if (hex.isNullOrBlank()) newSecret().also { persist(it) }
        else NoteCrypto.parseHex(hex)
        return materialize(secret)
    }

    /**
     * Rotate: replaces the secret, regenerates roomId + aesKey, and
     * disarms actions.
     */
    fun rotate(): Pairing {
        val secret = newSecret()
        persist(secret)
        // A rotated pairing starts with actions off until setActionsArmed(true) is called.
        prefs.edit().putBoolean(KEY_ACTIONS, false).apply()
        return materialize(secret)
    }

    /**
     * Whether actions are armed. Defaults to false; cleared on rotate.
     */
    fun actionsArmed(): Boolean = prefs.getBoolean(KEY_ACTIONS, false)

    fun setActionsArmed(armed: Boolean) {
        prefs.edit().putBoolean(KEY_ACTIONS, armed).apply()
    }

    private fun persist(secret: ByteArray) {
        // apply() writes to disk in the background, but the new value is visible to reads straight
        // away.
        prefs.edit().putString(KEY_SECRET, NoteCrypto.hex(secret)).apply()
    }

    private fun materialize(secret: ByteArray) = Pairing(
        secret = secret,
        displayCode = displayCode(secret),
        roomId = NoteCrypto.roomId(secret),
        aesKey = NoteCrypto.aesKey(secret),
    )

    companion object {
        private const val KEY_SECRET = "pairing_secret_hex"
        private const val KEY_ACTIONS = "actions_armed"

        /** Public relay endpoint. */
        const val PUBLIC_RELAY = "wss://relay.example/v1"

        const val LAN_PORT = 18766
        const val COMPANION_HTTP = 18765

        // 10 bytes are 80 bits, which encode to exactly 16 Crockford characters, giving the four
        // groups of four in the display code.
        fun newSecret(): ByteArray = ByteArray(10).also { SecureRandom().nextBytes(it) }

        /** "BL-XXXX-XXXX-XXXX-XXXX" Crockford display form. */
        fun displayCode(secret: ByteArray): String {
            val enc = crockford(secret)
            // 16 characters become "BL-" followed by four dash-separated groups.
            return "BL-" + enc.chunked(4).joinToString("-")
        }

        /** Accepts either the "BL-…" code or raw hex. */
        fun parseDisplayOrHex(input: String): ByteArray {
            // Spaces are removed and letters uppercased, so lowercase or spaced input is accepted.
            val t = input.trim().uppercase().replace(" ", "")
            // Both prefixes are stripped, so "BL-" and a bare "BL" before the characters both
            // work, and group dashes are removed before decoding.
            return if (t.startsWith("BL")) fromCrockford(t.removePrefix("BL-").removePrefix("BL").replace("-", ""))
            else NoteCrypto.parseHex(t)
        }

        // Crockford Base32 alphabet (no I L O U).
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        // Shifts each byte into a bit buffer and emits one character per 5 bits from the top;
        // leftover bits are shifted left to fill one final, zero-padded character.
        private fun crockford(data: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in data) {
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(ALPHABET[(buffer shr bits) and 0x1F])
                }
            }
            if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
            return out.toString()
        }

        // Reverses crockford(): each character adds 5 bits and a byte is emitted per 8, so 16
        // characters give 10 bytes. Fewer than 8 trailing bits are dropped, and a character
        // outside the alphabet fails require with IllegalArgumentException.
        private fun fromCrockford(text: String): ByteArray {
            val out = ArrayList<Byte>()
            var buffer = 0
            var bits = 0
            for (c in text) {
                val v = ALPHABET.indexOf(c)
                require(v >= 0) { "bad pairing character: $c" }
                buffer = (buffer shl 5) or v
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.add(((buffer shr bits) and 0xFF).toByte())
                }
            }
            return out.toByteArray()
        }
    }
}
