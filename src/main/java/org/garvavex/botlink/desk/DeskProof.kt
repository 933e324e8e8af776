/*
 * What the phone's wallet signs for the desk. A mandate or an approval is hashed as canonical JSON
 * (keys sorted, no spaces), and the hash rides as a manage-data entry in a transaction from the
 * mandate's key that is valid only until the expiry. The transaction is never submitted: its
 * signature is the proof the PC checks. sep7 wraps it as a SEP-7 tx request back to Bot Link.
 */
package org.garvavex.botlink.desk

import java.net.URLEncoder
import org.garvavex.botlink.crypto.NoteCrypto
import org.json.JSONObject
import org.stellar.sdk.Account
import org.stellar.sdk.KeyPair
import org.stellar.sdk.ManageDataOperation
import org.stellar.sdk.Network
import org.stellar.sdk.TimeBounds
import org.stellar.sdk.TransactionBuilder
import org.stellar.sdk.TransactionPreconditions

object DeskProof {
    /** Base64 XDR of the proof transaction, or null for a key that is not an account id or a bad hash. */
    fun phoneTxXdr(keyId: String, name: String, hash: String, expiry: Long): String? = try {
        KeyPair.fromAccountId(keyId)
        val op = ManageDataOperation.Builder(name, NoteCrypto.parseHex(hash)).build()
        val bounds = TimeBounds(0, expiry)
        TransactionBuilder(Account(keyId, 0L), Network.PUBLIC)
            .addOperation(op)
            .setBaseFee(100)
            .addPreconditions(TransactionPreconditions.builder().timeBounds(bounds).build())
            .build()
            .toEnvelopeXdrBase64()
    } catch (_: Exception) {
        null
    }

    fun approvalHash(approval: Map<String, Any?>): String = sha256(canonical(approval))

    fun mandateHash(mandate: Map<String, Any>): String = sha256(canonical(mandate))

    fun sep7(xdr: String, network: String, keyId: String, callback: String, message: String): String {
        val passphrase = if (network.contains("testnet")) Network.TESTNET.networkPassphrase
        else Network.PUBLIC.networkPassphrase
        return "web+stellar:tx?xdr=${enc(xdr)}&callback=${enc("url:$callback")}" +
            "&pubkey=${enc(keyId)}&msg=${enc(message.take(300))}&network_passphrase=${enc(passphrase)}"
    }

    /** First eight characters with an ellipsis; a missing hash is a dash. */
    fun short(hash: String?): String =
        if (hash.isNullOrBlank()) "—" else if (hash.length <= 8) hash else hash.take(8) + "…"

    private fun canonical(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is Map<*, *> -> v.entries.sortedBy { it.key.toString() }
            .joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + canonical(it.value) }
        is List<*> -> v.joinToString(",", "[", "]") { canonical(it) }
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }

    private fun sha256(text: String): String = NoteCrypto.hex(NoteCrypto.sha256(text.toByteArray(Charsets.UTF_8)))

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
