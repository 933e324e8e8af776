/*
 * File facts for an APK transfer: the lowercase hex SHA-256 that offers and results carry.
 */
package org.garvavex.botlink.update

import java.io.File
import java.security.MessageDigest
import org.garvavex.botlink.crypto.NoteCrypto

object ApkMeta {
    fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return NoteCrypto.hex(digest.digest())
    }
}
