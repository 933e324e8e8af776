/*
 * Stand-in for the SEP-7 wallet app, which this machine lacks. It takes the web+stellar:tx request
 * that Bot Link opens, signs the transaction with its own key for the request's network, and
 * answers with the request's callback link carrying the signed XDR, as the wallet returns it. A
 * web+stellar:pay request becomes a payment from the wallet's account, signed the same way; with
 * no ledger at hand its sequence number is 0.
 */
package org.garvavex.botlink

import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.stellar.sdk.Account
import org.stellar.sdk.Asset
import org.stellar.sdk.KeyPair
import org.stellar.sdk.Memo
import org.stellar.sdk.Network
import org.stellar.sdk.PaymentOperation
import org.stellar.sdk.Transaction
import org.stellar.sdk.TransactionBuilder

class WalletStandIn(val keys: KeyPair = KeyPair.random()) {
    /** Takes the signing request the app last started and opens the signed callback in [screen]. */
    fun answer(screen: ActivityController<MainActivity>) {
        val app = screen.get().application
        val request = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        screen.newIntent(Intent(Intent.ACTION_VIEW, sign(request.dataString!!)))
    }

    fun sign(sep7: String): Uri {
        // web+stellar:tx?… is an opaque URI, so its query is read on a hierarchical one.
        val request = Uri.parse("sep7://tx?" + sep7.substringAfter('?'))
        val network = request.getQueryParameter("network_passphrase")?.let(::Network) ?: Network.PUBLIC
        val tx = if (sep7.startsWith("web+stellar:pay")) {
            val asset = Asset.create("${request.getQueryParameter("asset_code")}:${request.getQueryParameter("asset_issuer")}")
            TransactionBuilder(Account(keys.accountId, 0L), network)
                .addOperation(PaymentOperation.Builder(request.getQueryParameter("destination")!!, asset, request.getQueryParameter("amount")!!).build())
                .addMemo(Memo.text(request.getQueryParameter("memo").orEmpty()))
                .setBaseFee(100).setTimeout(300).build()
        } else {
            Transaction.fromEnvelopeXdr(request.getQueryParameter("xdr")!!, network) as Transaction
        }
        check(tx.sourceAccount == keys.accountId) { "not this wallet's account" }
        tx.sign(keys)
        val callback = request.getQueryParameter("callback")!!.removePrefix("url:")
        return Uri.parse("$callback?xdr=${Uri.encode(tx.toEnvelopeXdrBase64())}")
    }
}
