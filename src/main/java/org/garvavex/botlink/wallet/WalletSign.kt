package org.garvavex.botlink.wallet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hand signing off to GarvaVex (preferred) or another SEP-7 wallet. Bot Link never holds keys. */
object WalletSign {
    fun launch(ctx: Context, sep7: String): String {
        // Rejects anything without the SEP-7 scheme before parsing, so only web+stellar: links
        // reach a wallet.
        if (sep7.isBlank() || !sep7.startsWith("web+stellar:")) return "No SEP-7 signing request on this note."
        val uri = Uri.parse(sep7)
        // Preferred: GarvaVex, then com.sdex.app, then any handler.
        for (pkg in listOf("com.garvavex", "com.sdex.app", null)) {
            val i = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (pkg != null) setPackage(pkg)
            }
            try {
                ctx.startActivity(i)
                return when (pkg) {
                    "com.garvavex" -> "Opened GarvaVex to sign."
                    "com.sdex.app" -> "Opened Scopuly to sign."
                    else -> "Opened a SEP-7 wallet to sign."
                }
            } catch (e: ActivityNotFoundException) { /* try next */ }
        }
        return "Install GarvaVex to sign. Bot Link does not hold keys."
    }

    /**
     * Desk callback: the wallet returns the signed XDR to botlink://mandate or botlink://approve.
     * Returns (kind, signedXdr) or null if not a Desk URI.
     */
    fun deskCallback(uri: Uri?): Pair<String, String>? {
        if (uri == null || uri.scheme != "botlink") return null
        val kind = uri.host ?: return null
        if (kind != "mandate" && kind != "approve") return null
        val path = uri.path ?: ""
        // Accepts the path with or without a leading slash.
        if (path != "/signed" && path != "signed") return null
        // Turns spaces back into '+', since base64 XDR uses '+' and query decoding can turn it
        // into a space; a blank value yields null.
        val xdr = uri.getQueryParameter("xdr")?.replace(' ', '+')?.ifBlank { null } ?: return null
        return kind to xdr
    }

    /** Callback: the signing wallet returns to botlink://x402 and we pull the signed XDR from the deep link. */
    fun xdrFromCallback(uri: Uri?): String? {
        if (uri == null || uri.scheme != "botlink" || uri.host != "x402") return null
        val path = uri.path ?: ""
        if (path != "/signed" && path != "signed") return null
        // Checks the xdr, tx and signed_xdr parameters in that order and keeps the first one
        // present.
        val xdr = uri.getQueryParameter("xdr") ?: uri.getQueryParameter("tx") ?: uri.getQueryParameter("signed_xdr")
        return xdr?.takeIf { it.isNotBlank() }
    }
}
