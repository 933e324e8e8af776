/*
 * Holds a decoded mandate map with its signed flag and optional balance, reading each field from
 * the map on every access and falling back to an empty string or zero.
 */
package org.garvavex.botlink.desk

/** A mandate body together with its signature state and balance. */
data class MandateView(
    val body: Map<String, Any>,
    val signed: Boolean,
    val balance: Long?,
) {
    val id: String get() = body["mandate_id"]?.toString() ?: ""
    val agent: String get() = body["agent_id"]?.toString() ?: ""
    // "bot_name via router_name", one per map entry of allowed_origins
    val origins: List<String> get() = (body["allowed_origins"] as? List<*> ?: emptyList<Any>())
        .mapNotNull {
            // Entries that are not maps are dropped, and a missing bot_name or router_name prints
            // as "null".
            val m = it as? Map<*, *> ?: return@mapNotNull null
            "${m["bot_name"]} via ${m["router_name"]}"
        }
    /**
     * Any Number is truncated to Long, so 12.9 becomes 12, and a missing or non-numeric value
     * gives 0.
     */
    val ceiling: Long get() = (body["balance_ceiling"] as? Number)?.toLong() ?: 0
    val expiry: Long get() = (body["expiry"] as? Number)?.toLong() ?: 0
    val network: String get() = body["network"]?.toString() ?: ""
    val keyId: String get() = body["key_id"]?.toString() ?: ""
}
