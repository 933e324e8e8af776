/*
 * Stand-in for the SEP-7 wallet app, which this machine lacks. It takes the web+stellar:tx request
 * that Bot Link opens, signs the transaction with its own key for the request's network, and
 * answers with the request's callback link carrying the signed XDR, as the wallet returns it.
 */
package org.garvavex.botlink

import android.net.Uri
import org.stellar.sdk.KeyPair
import org.stellar.sdk.Network
import org.stellar.sdk.Transaction

class WalletStandIn(val keys: KeyPair = KeyPair.random()) {
    fun sign(sep7: String): Uri {
        // web+stellar:tx?… is an opaque URI, so its query is read on a hierarchical one.
        val request = Uri.parse("sep7://tx?" + sep7.substringAfter('?'))
        val network = Network(request.getQueryParameter("network_passphrase")!!)
        val tx = Transaction.fromEnvelopeXdr(request.getQueryParameter("xdr")!!, network) as Transaction
        check(tx.sourceAccount == keys.accountId) { "not this wallet's account" }
        tx.sign(keys)
        val callback = request.getQueryParameter("callback")!!.removePrefix("url:")
        return Uri.parse("$callback?xdr=${Uri.encode(tx.toEnvelopeXdrBase64())}")
    }
}
