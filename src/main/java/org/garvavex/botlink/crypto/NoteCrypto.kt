/*
 * Derives a room id and an AES key from one shared secret by hashing it with SHA-256 behind two
 * different prefixes, and seals or opens byte payloads with AES-GCM. encryptRaw and decryptRaw
 * share the layout iv(12) || ciphertext+tag. encrypt and decrypt wrap that same layout in Base64
 * for text transport. Both ends must use the key from aesKey.
 */
package org.garvavex.botlink.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A single shared secret derives both the room id and the AES-256-GCM key.
 */
object NoteCrypto {
    /**
     * The distinct prefixes make the room id and the key separate SHA-256 outputs, so the
     * published room id is not the key itself.
     */
    private const val ROOM_INFO = "botlink.room.v1|"
    private const val KEY_INFO = "botlink.key.v1|"

    /** 64-hex room id: `sha256hex("botlink.room.v1|" + secret)`. */
    fun roomId(secret: ByteArray): String = hex(sha256(ROOM_INFO.toByteArray(Charsets.UTF_8) + secret))

    /**
     * The 32-byte digest is used directly as the AES-256 key by encryptRaw and decryptRaw.
     */
    fun aesKey(secret: ByteArray): ByteArray = sha256(KEY_INFO.toByteArray(Charsets.UTF_8) + secret)

    /** Returns base64( iv(12) || ciphertext+tag ). */
    fun encrypt(key: ByteArray, plaintext: ByteArray): String = Base64.encodeToString(encryptRaw(key, plaintext), Base64.NO_WRAP)

    fun decrypt(key: ByteArray, wire: String): ByteArray {
        val raw = Base64.decode(wire, Base64.NO_WRAP)
        return decryptRaw(key, raw)
    }

    /** Returns iv||ciphertext+tag. */
    fun encryptRaw(key: ByteArray, plaintext: ByteArray): ByteArray {
        // A fresh random 12-byte IV for each call, sent in front of the ciphertext so that
        // decryptRaw can read it back.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte tag, so a 5-byte plaintext yields 12 + 5 + 16 = 33 bytes.
        return iv + cipher.doFinal(plaintext)
    }

    fun decryptRaw(key: ByteArray, raw: ByteArray): ByteArray {
        // Requires more than 28 bytes: the 12-byte IV plus the 16-byte tag.
        require(raw.size > 12 + 16) { "ciphertext too short" }
        val iv = raw.copyOfRange(0, 12)
        val ct = raw.copyOfRange(12, raw.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal verifies the tag and throws if the key, IV or data do not match.
        return cipher.doFinal(ct)
    }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives the 64-character room id.
     */
    fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    fun parseHex(hex: String): ByteArray {
        val clean = hex.trim().lowercase()
        require(clean.length % 2 == 0) { "odd hex" }
        // Each pair of characters becomes one byte, so "0aff" gives 0x0a and 0xff; a non-hex
        // character makes toInt throw.
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
