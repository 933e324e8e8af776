/*
 * Keeps desk data in the private "botlink.desk" preferences, routes incoming JSON envelopes by
 * their "kind" field into that storage, and publishes the result as a DeskState flow. The initial
 * state is parsed straight from preferences, while two LinkedHashMaps hold the raw JSON so later
 * writes can re-serialize it. Each proposal or record change rewrites the whole stored array,
 * capped to the newest entries by insertion order, and then replaces the matching list in the
 * state. A mandate moves from pendingMandate to mandate only when a "mandate.status" with ok
 * follows a "mandate.request".
 */
package org.garvavex.botlink.desk

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists proposals, records, the mandate and the policy, and assembles [DeskState].
 */
class DeskStore(
    context: Context,
    private val onNewPending: (Proposal, badge: Int) -> Unit,
) {
    companion object {
        const val MAX_PROPOSALS = 200
        const val MAX_RECORDS = 200
    }

    private val prefs = context.getSharedPreferences("botlink.desk", Context.MODE_PRIVATE)
    /**
     * Initializers run in declaration order, so load() runs before the raw maps and the init block
     * exist, which is why it reads preferences directly.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<DeskState> = _state.asStateFlow()

    // id → raw proposal JSON, in insertion order.
    private val rawProposals = LinkedHashMap<String, JSONObject>()
    private val rawRecords = LinkedHashMap<String, JSONObject>() // key: mandate_id#counter

    init {
        // One runCatching covers both arrays, so a proposal parse failure also skips the records
        // and leaves the maps holding whatever was read so far.
        runCatching {
            prefs.getString("proposals", "[]")!!.let { s ->
                val a = JSONArray(s)
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    // For a duplicate id, the later object wins but keeps the earlier insertion
                    // position.
                    rawProposals[o.optString("id")] = o
                }
            }
            prefs.getString("records", "[]")!!.let { s ->
                val a = JSONArray(s)
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    rawRecords[recordKey(o)] = o
                }
            }
        }
    }

    private fun load(): DeskState {
        // A failure anywhere in the array yields an empty list. The stored order is kept as is,
        // with no sorting or cap applied here.
        val proposals = runCatching {
            val a = JSONArray(prefs.getString("proposals", "[]")); (0 until a.length()).map { Proposal.parse(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        val records = runCatching {
            val a = JSONArray(prefs.getString("records", "[]"))
            (0 until a.length()).mapNotNull { RecordRow.parse(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
        // A missing balance key reads as -1, which takeIf turns into null. A stored mandate counts
        // as verified because it is written only in the ok branch of "mandate.status".
        val mandate = prefs.getString("mandate", null)?.let { s ->
            runCatching { MandateView(DeskJson.toMap(JSONObject(s)), signed = true, balance = prefs.getLong("balance", -1).takeIf { it >= 0 }) }.getOrNull()
        }
        return DeskState(
            proposals = proposals,
            records = records,
            mandate = mandate,
            policy = DeskPolicy(
                paused = prefs.getBoolean("paused", false),
                default = prefs.getString("default", "auto_under_cap") ?: "auto_under_cap",
                expiryMinutes = prefs.getInt("expiry", 10),
            ),
        )
    }

    /**
     * Without a nested "record" object, both parts render as "null", so all such entries share the
     * key "null#null" and replace each other.
     */
    private fun recordKey(e: JSONObject): String {
        val r = e.optJSONObject("record")
        return "${r?.optString("mandate_id")}#${r?.optLong("counter")}"
    }

    /** Route one desk/mandate envelope kind. Returns false for unknown kinds. */
    @Synchronized
    fun accept(obj: JSONObject): Boolean {
        // Every handled kind returns true, even when its payload is missing, so only unrecognized
        // kinds report false.
        when (obj.optString("kind")) {
            "proposal" -> {
                val p = obj.optJSONObject("proposal") ?: return true
                // Checked before the put so that a resent proposal id does not trigger the
                // notification again.
                val isNew = !rawProposals.containsKey(p.optString("id"))
                rawProposals[p.optString("id")] = p
                saveProposals()
                val parsed = Proposal.parse(p)
                // The badge is read after saveProposals has published the new state, so it is
                // computed over a list that already contains this proposal.
                if (isNew && parsed.decision == "pending") {
                    onNewPending(parsed, _state.value.badge(System.currentTimeMillis() / 1000))
                }
            }
            "record" -> {
                val entry = obj.optJSONObject("entry") ?: return true
                // A repeated mandate_id#counter replaces the entry, but LinkedHashMap keeps its
                // original position, so a resent record does not move to the end.
                rawRecords[recordKey(entry)] = entry
                // Only the last MAX_RECORDS by insertion order are saved and shown. For example,
                // with 201 entries the first is dropped, while the in-memory map still holds all
                // 201.
                val capped = JSONArray().also { a -> rawRecords.values.toList().takeLast(MAX_RECORDS).forEach(a::put) }
                prefs.edit().putString("records", capped.toString()).apply()
                _state.value = _state.value.copy(records = rawRecords.values.toList().takeLast(MAX_RECORDS).mapNotNull { RecordRow.parse(it) })
            }
            "proposals" -> {
                // Full snapshot: replaces all stored proposals.
                val rows = obj.optJSONArray("rows") ?: JSONArray()
                // Snapshots never call onNewPending, even for pending rows.
                rawProposals.clear()
                for (i in 0 until rows.length()) {
                    val p = rows.getJSONObject(i)
                    rawProposals[p.optString("id")] = p
                }
                saveProposals()
            }
            "mandate.request" -> {
                val mandate = obj.optJSONObject("mandate") ?: return true
                // Replaces any earlier pending mandate. Nothing is persisted until a status
                // arrives.
                _state.value = _state.value.copy(pendingMandate = MandateView(DeskJson.toMap(mandate), signed = false, balance = null))
            }
            "mandate.status" -> {
                if (obj.optBoolean("ok")) {
                    val pending = _state.value.pendingMandate
                    // An ok status with no pending mandate changes nothing, not even lastError.
                    if (pending != null) {
                        // A missing balance field is stored as 0, because optLong defaults to 0.
                        prefs.edit()
                            .putString("mandate", JSONObject(pending.body).toString())
                            .putLong("balance", obj.optLong("balance"))
                            .apply()
                        _state.value = _state.value.copy(
                            mandate = pending.copy(signed = true, balance = obj.optLong("balance")),
                            pendingMandate = null,
                            lastError = null,
                        )
                    }
                } else {
                    // A refusal keeps pendingMandate, so a later ok status can still promote it.
                    _state.value = _state.value.copy(lastError = "Mandate refused: ${obj.optString("reason")}")
                }
            }
            "policy.ok" -> {} // acknowledged, nothing to update
            "desk.error" -> _state.value = _state.value.copy(lastError = obj.optString("message"))
            else -> return false
        }
        return true
    }

    private fun saveProposals() {
        // The cap follows insertion order, but the published list is then sorted newest
        // requestedAt first.
        val capped = rawProposals.values.toList().takeLast(MAX_PROPOSALS)
        val a = JSONArray()
        capped.forEach(a::put)
        prefs.edit().putString("proposals", a.toString()).apply()
        _state.value = _state.value.copy(proposals = capped.map { Proposal.parse(it) }.sortedByDescending { it.requestedAt })
    }

    fun setPolicy(policy: DeskPolicy) {
        // apply() writes to disk asynchronously, while the state changes at once.
        prefs.edit()
            .putBoolean("paused", policy.paused)
            .putString("default", policy.default)
            .putInt("expiry", policy.expiryMinutes)
            .apply()
        _state.value = _state.value.copy(policy = policy)
    }

    fun clearError() { _state.value = _state.value.copy(lastError = null) }

    /**
     * Stamps a delivery acknowledgment onto the last record whose artifact
     * hash matches. Returns the updated row, or null when no record matches.
     */
    @Synchronized
    fun stampDelivered(artifactHash: String, deliveredHash: String): RecordRow? {
        // When several records share the artifact hash, the one inserted last is chosen.
        val entry = rawRecords.values
            .lastOrNull { it.optJSONObject("record")?.optString("artifact_hash") == artifactHash } ?: return null
        // Mutates the stored JSON object in place. ok is true only when both hashes are equal, and
        // at is in epoch seconds.
        entry.put("delivered", JSONObject()
            .put("hash", deliveredHash)
            .put("ok", deliveredHash == artifactHash)
            .put("at", System.currentTimeMillis() / 1000))
        // Routing the entry back through accept under the same key persists it and refreshes the
        // state. The nested call works because the monitor is reentrant.
        accept(JSONObject().put("kind", "record").put("entry", entry))
        // Parsed from the mutated entry, so the result is null if RecordRow.parse rejects it.
        return RecordRow.parse(entry)
    }
}
