/*
 * Bundles one pairing secret with the display code, room id and AES key that PairingStore computes
 * from it, so callers get all four from one object.
 */
package org.garvavex.botlink.pairing

import org.garvavex.botlink.crypto.NoteCrypto

/**
 * A phone↔companion pairing: the pairing [secret] and the values derived
 * from it.
 *
 * [displayCode] is the Crockford-Base32 human form shown on screen so the
 * user can read it into the other machine.
 */
data class Pairing(
    val secret: ByteArray,
    val displayCode: String,
    /** The relay room id derived from [secret]. */
    val roomId: String,
    /** AES key derived from [secret]. */
    val aesKey: ByteArray,
) {
    /**
     * Recomputed from secret on each read.
     */
    val secretHex: String get() = NoteCrypto.hex(secret)
}
