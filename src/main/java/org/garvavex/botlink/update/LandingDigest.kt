/*
 * Hashes a transfer while its chunks land, so the finished file need not be read again. Chunks
 * feed the digest only in order; a gap, as after a resume or an out-of-order chunk, gives up and
 * leaves the caller to hash the file.
 */
package org.garvavex.botlink.update

import java.security.MessageDigest
import org.garvavex.botlink.crypto.NoteCrypto

class LandingDigest(private val chunks: Int) {
    private val digest = MessageDigest.getInstance("SHA-256")
    private var next = 0
    private var broken = false

    fun offer(index: Int, chunk: ByteArray) {
        // A repeated chunk was already hashed.
        if (broken || index < next) return
        if (index > next) {
            broken = true
            return
        }
        digest.update(chunk)
        next++
    }

    /** The hex digest when every chunk landed in order, else null. */
    fun finish(): String? = if (!broken && next == chunks) NoteCrypto.hex(digest.digest()) else null
}
