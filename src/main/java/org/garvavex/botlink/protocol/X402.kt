/*
 * Builds a wallet sign request that pairs an x402 "exact" payment requirement with an equivalent
 * SEP-7 pay URI, both priced in whole USD cents. paymentRequired and sep7Uri each turn the same
 * cents, payee, note ID and network into their own format. signRequest wraps both results in a
 * SignRequest, and encode turns that into JSON through encodeValue. No state is shared; every
 * function depends only on its arguments and the constants.
 */
package org.garvavex.botlink.protocol

import java.net.URLEncoder

/**
 * Bot Link **exact x402 requirement + SEP-7 fallback** for Scopuly.
 *
 * Uses the network IDs `stellar:pubnet` / `stellar:testnet`, a single `asset`
 * USDC SAC per network and a 300s payment window. Maps are encoded in
 * insertion order.
 */
object X402 {

    const val ENABLED: Boolean = true

    const val PROTOCOL: String = "botlink.x402.sep7"
    const val REQUEST_VERSION: Int = 1
    const val X402_VERSION: Int = 2
    const val SCHEME: String = "exact"
    const val ASSET_CODE: String = "USDC"
    const val NETWORK_PUBNET: String = "stellar:pubnet"
    const val NETWORK_TESTNET: String = "stellar:testnet"
    const val USDC_SAC_PUBNET: String = "CCW67TSZV3SSS2HXMBQ5JFGCKJNXKZM7UQUWUZPUTHXSTZLEO7SJMI75"
    const val USDC_ISSUER_PUBNET: String = "GA5ZSEJYB37JRC5AVCIA5MOP4RHTM335X2KGX3IHOJAPP5RE34K4KZVN"
    const val USDC_SAC_TESTNET: String = "CBIELTK6YBZJU5UP2WWQEUCYKLPU6AUNZ2BQ4WWFEIE3USCIHMXQDAMA"
    /**
     * Sent as maxTimeoutSeconds in every paymentRequired entry.
     */
    const val TIMEOUT_SECONDS: Int = 300
    /**
     * Used bare as the SignRequest callback and with a "url:" prefix as the SEP-7 callback
     * parameter.
     */
    const val CALLBACK: String = "botlink://x402/signed"
    const val SCOPULY_PACKAGE: String = "com.sdex.app"
    const val WALLET_PACKAGE: String = "com.garvavex"
    const val ORIGIN_DOMAIN: String = "origin.example"

    const val EXAMPLE_PAY_TO: String = "GBHEGW3KWOY2OFH767EDALFGCUTBOEVBDQMCKU4APMDLQNBW5QV3W3KO"
    const val EXAMPLE_NOTE_ID: String = "11111111-1111-1111-1111-111111111111"

    /**
     * Checks only shape: a G followed by 55 base32 characters (A-Z, 2-7), 56 in total. It does not
     * verify any checksum.
     */
    private val G_ADDRESS = Regex("^G[A-Z2-7]{55}$")
    /**
     * Surrounding whitespace is trimmed first, so a padded address still matches.
     */
    fun isGAddress(value: String): Boolean = G_ADDRESS.matches(value.trim())

    /**
     * One cent is 100,000 atomic units, so 40 cents gives "4000000". Multiplying by a Long keeps
     * any Int cents from overflowing.
     */
    fun atomicAmount(cents: Int): String = (cents * 100_000L).toString()

    /**
     * Prints whole dollars, then two cent digits padded with five zeros to seven decimals. For
     * example, 40 gives "0.4000000" and 1234 gives "12.3400000".
     */
    fun displayAmount(cents: Int): String = "%d.%02d00000".format(cents / 100, cents % 100)

    /** The singular USDC SAC contract address for `network`. */
    fun asset(network: String): String =
        if (network == NETWORK_TESTNET) USDC_SAC_TESTNET else USDC_SAC_PUBNET

    /** The x402-spec `paymentRequired` object. */
    fun paymentRequired(
        noteId: String,
        cents: Int,
        payTo: String,
        network: String = NETWORK_PUBNET,
        agent: String = "grok-bot",
    ): LinkedHashMap<String, Any?> {
        return linkedMapOf(
            "x402Version" to X402_VERSION,
            "resource" to linkedMapOf(
                "url" to "botlink://spend/$noteId",
                "description" to "Bot Link agent spend",
                "mimeType" to "application/json",
                "serviceName" to "Bot Link",
                "tags" to listOf("stellar", "x402", "usdc"),
            ),
            "accepts" to listOf(
                linkedMapOf(
                    "scheme" to SCHEME,
                    "network" to network,
                    "asset" to asset(network),
                    "amount" to atomicAmount(cents),
                    "payTo" to payTo,
                    "maxTimeoutSeconds" to TIMEOUT_SECONDS,
                    "extra" to linkedMapOf(
                        "areFeesSponsored" to true,
                        "cents" to cents,
                        "agent" to agent,
                    ),
                )
            ),
            "error" to "Payment required",
        )
    }

    /** `web+stellar:pay` SEP-7 fallback URI. */
    fun sep7Uri(cents: Int, payTo: String, noteId: String, network: String = NETWORK_PUBNET): String {
        // Dashes are removed and the first eight characters kept, so the example note ID yields
        // "bl:11111111".
        val memo = "bl:" + noteId.replace("-", "").take(8)
        val params = linkedMapOf(
            "destination" to payTo,
            "amount" to displayAmount(cents),
            "asset_code" to "USDC",
        )
        // Any network other than testnet gets the pubnet issuer; testnet URIs carry only the asset
        // code.
        if (network != NETWORK_TESTNET) params["asset_issuer"] = USDC_ISSUER_PUBNET
        params["memo"] = memo
        params["msg"] = "Bot Link spend $" + "%d.%02d".format(cents / 100, cents % 100)
        params["origin_domain"] = ORIGIN_DOMAIN
        params["callback"] = "url:" + CALLBACK
        // Only values are encoded, keys go in as written, and insertion order is kept. enc turns
        // the '+' that URLEncoder emits for spaces into %20, so the 40-cent message becomes
        // "Bot%20Link%20spend%20%240.40".
        val query = params.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        return "web+stellar:pay?$query"
    }

    /** Sign request carrying the x402 requirement and the SEP-7 fallback URI. */
    data class SignRequest(
        val v: Int = REQUEST_VERSION,
        val protocol: String = PROTOCOL,
        val x402Version: Int = X402_VERSION,
        val paymentRequired: Map<String, Any?>,
        val sep7: String,
        val callback: String = CALLBACK,
        val walletPackage: String = WALLET_PACKAGE,
    ) {
        /**
         * The JSON field order follows this map, not the constructor order.
         */
        fun encode(): String = encodeValue(
            linkedMapOf(
                "v" to v,
                "protocol" to protocol,
                "x402Version" to x402Version,
                "paymentRequired" to paymentRequired,
                "sep7" to sep7,
                "callback" to callback,
                "walletPackage" to walletPackage,
            )
        )
    }

    fun signRequest(
        noteId: String,
        cents: Int,
        payTo: String,
        network: String = NETWORK_PUBNET,
        agent: String = "grok-bot",
    ): SignRequest = SignRequest(
        paymentRequired = paymentRequired(noteId, cents, payTo, network, agent),
        sep7 = sep7Uri(cents, payTo, noteId, network),
    )

    /**
     * Gives 40 cents on pubnet, so the x402 amount is "4000000" and the URI amount is "0.4000000".
     */
    fun example(): SignRequest =
        signRequest(EXAMPLE_NOTE_ID, 40, EXAMPLE_PAY_TO)

    // Encoding helpers: URL query values and JSON in map insertion order

    private fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Only Int and Long print as bare numbers. Other non-collection types, such as Double, fall to
     * toString and are emitted as quoted strings, and map keys are always stringified.
     */
    internal fun encodeValue(value: Any): String = when (value) {
        is Int, is Long -> value.toString()
        is Boolean -> if (value) "true" else "false"
        is String -> jsonString(value)
        is List<*> -> value.joinToString(",", "[", "]") { encodeValue(it!!) }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) ->
            jsonString(k.toString()) + ":" + encodeValue(v!!)
        }
        else -> jsonString(value.toString())
    }

    private fun jsonString(value: String): String = buildString {
        append('"')
        for (c in value) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }
}
