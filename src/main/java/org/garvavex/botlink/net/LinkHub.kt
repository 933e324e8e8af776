/*
 * LinkHub links the note repository to an encrypted channel that runs over two transports, a LAN
 * host and a relay client, both keyed by the current pairing. Outgoing notes are stored first,
 * then turned into JSON, encrypted with the pairing's AES key and offered to both transports.
 * Incoming ciphertext is decrypted and routed in order to the APK store, the desk store, the
 * summary path, the decision trail or the repository. Transport callbacks and user actions all
 * write one LinkStatus state flow, and every write goes through post so it runs on the main
 * thread.
 */
package org.garvavex.botlink.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.garvavex.botlink.crypto.NoteCrypto
import org.garvavex.botlink.data.NoteRepository
import org.garvavex.botlink.desk.DeskStore
import org.garvavex.botlink.pairing.PairingStore
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteKind
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.protocol.Relay
import org.garvavex.botlink.protocol.SeedGuard
import org.garvavex.botlink.update.ApkProtocol
import org.garvavex.botlink.update.ApkStore

/** Push/receive plumbing over both transports. */
class LinkHub(
    context: Context,
    private val pairingStore: PairingStore,
    private val notes: NoteRepository,
) {
    /**
     * Bound to the main looper so that status writes coming from transport threads are applied on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Every write replaces the value with a copy of the current one, made inside post so that
     * writes run in sequence on the main thread.
     */
    private val _status = MutableStateFlow(LinkStatus())
    val status: StateFlow<LinkStatus> = _status.asStateFlow()

    /**
     * The pairing is read through a lambda rather than captured, so LanHost gets the pairing
     * store's current value each time it invokes it.
     */
    private val lan = LanHost(
        pairing = { pairingStore.current() },
        onEnvelope = { onCiphertext(it) },
        onPeer = { up, detail ->
            post {
                // Each LAN state change also refreshes the local IPv4 address shown in the status.
                _status.value = _status.value.copy(lanPeer = up, lanDetail = detail,
                    ipv4 = LanHost.firstIpv4())
            }
        },
    )
    /**
     * The relay reads this through its credential lambda and setCredential swaps it; the atomic
     * reference lets getAndSet hand back the value it replaced.
     */
    private val credential = AtomicReference(Relay.Credential())
    private val relay: RelayClient = RelayClient(
        pairing = { pairingStore.current() },
        credential = { credential.get() },
        onEnvelope = { onCiphertext(it) },
        onStatus = { up, detail, meter ->
            post {
                _status.value = _status.value.copy(
                    relayUp = up, relayDetail = detail,
                    // Without a meter the last known relay figures are kept;
                    // a "quota" failure is also surfaced as the last error.
                    relayTier = meter?.tier ?: _status.value.relayTier,
                    relayUsed = meter?.used ?: _status.value.relayUsed,
                    relayLimit = meter?.limit ?: _status.value.relayLimit,
                    relayEnforced = meter?.enforced ?: _status.value.relayEnforced,
                    lastError = if (!up && meter?.error == "quota") detail
                                else _status.value.lastError)
            }
        },
    )

    /** Signed-in identity for the relay; nudges a reconnect when it changes while running. */
    fun setCredential(next: Relay.Credential) {
        // The previous credential returned here is what the change check below compares against.
        val old = credential.getAndSet(next)
        // Mirror the plan allowance into the status.
        val allowance = Relay.allowance(next.email, next.elite, next.productId)
        post {
            _status.value = _status.value.copy(
                planTier = allowance.tier,
                planLimit = allowance.limit,
                planEnforced = allowance.enforced)
        }
        // The relay is nudged only while running and only when the credential differs by equals,
        // so setting the same credential twice does not touch the relay.
        if (running && old != next) relay.nudge()
    }

    /**
     * Receives APK-kind envelopes; while it is null, those envelopes are dropped in onCiphertext
     * without any status change.
     */
    @Volatile var apkStore: ApkStore? = null

    /**
     * Gets first refusal on non-APK envelopes; while it is null, everything falls through to the
     * note paths.
     */
    @Volatile var desk: DeskStore? = null

    /**
     * Volatile so that a change made by start or stop on one thread is visible to setCredential on
     * another.
     */
    @Volatile var running = false
        private set

    /** One-time start; cheap to call repeatedly. */
    fun start() {
        // A repeat call only refreshes the IPv4 address and does not restart the transports.
        if (running) {
            post { _status.value = _status.value.copy(ipv4 = LanHost.firstIpv4()) }
            return
        }
        running = true
        lan.start()
        relay.start()
        post { _status.value = _status.value.copy(ipv4 = LanHost.firstIpv4()) }
    }

    /**
     * Clearing the flag lets a later start bring both transports up again.
     */
    fun stop() { running = false; lan.stop(); relay.stop() }

    /** User note: stored and pushed; seed-like text is stored as rejected and never sent. */
    fun sendNote(text: String): BotNote? {
        // The text is trimmed and then capped; for example, a 2500-character note is stored and
        // sent as its first 2000 characters.
        val clean = text.trim().take(BotNote.MAX_CHARS)
        // Whitespace-only input returns null and nothing is stored.
        if (clean.isEmpty()) return null
        // On a match, a placeholder marked REJECTED_SEED is stored in place of the text and
        // nothing is pushed.
        if (SeedGuard.looksLikeSeed(NoteKind.NOTE, "note", clean)) {
            val saved = BotNote(id = BotNote.newId(), from = "phone", kind = NoteKind.NOTE,
                text = "Blocked: this channel does not carry seeds.", wantsAction = false,
                createdAt = System.currentTimeMillis(), status = NoteStatus.REJECTED_SEED,
                direction = BotNote.Direction.OUT)
            notes.upsert(saved)
            return saved
        }
        val note = BotNote(id = BotNote.newId(), from = "phone", kind = NoteKind.NOTE,
            text = clean, wantsAction = false, createdAt = System.currentTimeMillis(),
            status = NoteStatus.SENT, direction = BotNote.Direction.OUT)
        // The note is stored before the push, so it persists even when no transport carries it;
        // pushJson then only sets lastError.
        notes.upsert(note)
        push(note)
        return note
    }

    /** Approve/deny: records the decision and pushes it as a DECISION note. */
    fun approve(id: String, approved: Boolean): BotNote? {
        // Only approvals need bot actions armed; a denial goes through either way.
        if (approved && !pairingStore.actionsArmed()) {
            post { _status.value = _status.value.copy(
                lastError = "Turn on Allow bot actions first.") }
            return null
        }
        // An unknown id, or any null result from decide, aborts before anything is pushed.
        val updated = notes.decide(id, approved) ?: return null
        // The echo copies the decided note, id included, and swaps in the DECISION kind,
        // "approved" or "denied" text, and a ref pointing at that same id.
        val echo = updated.copy(from = "phone", ref = updated.id,
            kind = NoteKind.DECISION,
            text = if (approved) "approved" else "denied",
            wantsAction = false,
            direction = BotNote.Direction.OUT, createdAt = System.currentTimeMillis())
        notes.upsert(echo)
        push(echo)
        // Returns the decided note, not the echo.
        return updated
    }

    /**
     * Attach a signed payment XDR to a note and push an "approved" decision
     * that carries it.
     */
    fun attachPayment(id: String, xdr: String): BotNote? {
        // Reads the repository's current snapshot; a missing id returns null before anything is
        // stored.
        val existing = notes.notes.value.firstOrNull { it.id == id } ?: return null
        val signed = existing.copy(signedXdr = xdr, paid = true)
        notes.upsert(signed)
        // Same shape as the echo in approve, but the status is forced to APPROVED, the XDR travels
        // in signedXdr, and the armed-actions flag is not checked.
        val echo = signed.copy(
            id = signed.id,
            from = "phone",
            kind = NoteKind.DECISION,
            text = "approved",
            wantsAction = false,
            direction = BotNote.Direction.OUT,
            createdAt = System.currentTimeMillis(),
            status = NoteStatus.APPROVED,
            ref = signed.id,
            signedXdr = xdr,
            paid = true,
        )
        notes.upsert(echo)
        push(echo)
        return signed
    }

    /**
     * Push an already-complete envelope JSON verbatim (with its own id/status &
     * trail). Returns false when neither transport carried it.
     */
    fun pushJson(obj: JSONObject): Boolean {
        // Any exception from reading the pairing, encrypting or either transport is caught,
        // reported as lastError, and the method returns false.
        return try {
            val pairing = pairingStore.current()
            val plain = obj.toString().toByteArray(Charsets.UTF_8)
            val blob = NoteCrypto.encryptRaw(pairing.aesKey, plain)
            // Both transports are always tried with the same blob, not one as a fallback; for
            // example, LAN false with relay true still returns true.
            val lanOk = lan.sendEnvelope(blob)
            val relayOk = relay.sendEnvelope(blob)
            val sent = lanOk || relayOk
            if (!sent) post {
                _status.value = _status.value.copy(
                    lastError = "Note stored, but no PC companion is on the pipe yet.")
            }
            sent
        } catch (e: Exception) {
            post { _status.value = _status.value.copy(lastError = e.message) }
            false
        }
    }

    private fun push(note: BotNote) {
        pushJson(note.toPlainJson())
    }

    private fun onCiphertext(ct: ByteArray) {
        try {
            // Decryption uses the current pairing key; a wrong key or malformed JSON falls into
            // the catch below and is reported as a dropped envelope.
            val plain = NoteCrypto.decryptRaw(pairingStore.current().aesKey, ct)
            val obj = JSONObject(String(plain, Charsets.UTF_8))
            // APK kinds ride the same channel but belong to the updater.
            if (ApkProtocol.isApkKind(obj.optString("kind"))) {
                apkStore?.onPlain(obj)
                return
            }
            // Envelopes the desk store accepts are consumed here so they never
            // reach the chat stream.
            if (desk?.accept(obj) == true) return
            val incoming = BotNote.fromPlainJson(obj, BotNote.Direction.IN)
            // A summary is detected from either the parsed kind or the raw "kind" string, and
            // either one is enough.
            val isSummary = incoming.kind == NoteKind.SUMMARY ||
                obj.optString("kind") == "summary"
            when {
                // Rendered summaries: their own path, never the chat.
                isSummary -> acceptSummary(obj, incoming)
                // The PC's decision answering one of ours is a trail update, not a new card.
                incoming.kind == NoteKind.DECISION ->
                    notes.upsert(incoming.copy(direction = BotNote.Direction.IN))
                else -> {
                    // The raw kind string, the parsed note and the current arming flag are all
                    // passed on, so the repository makes the final decision.
                    val rawKind = obj.optString("kind")
                    notes.acceptIncoming(rawKind, incoming, pairingStore.actionsArmed())
                }
            }
        } catch (e: Exception) {
            post { _status.value = _status.value.copy(
                lastError = "Dropped a bad envelope: ${e.message}") }
        }
    }

    /** Summaries: capped, seed-gated. */
    private fun acceptSummary(obj: JSONObject, draft: BotNote) {
        // The HTML is capped at 100,000 characters; the text is trimmed and then capped at 280.
        val html = obj.optString("html").take(BotNote.MAX_HTML)
        val text = draft.text.trim().take(BotNote.MAX_BLURB)
        // The HTML is checked with its tags replaced by spaces, so "<b>word</b>" is scanned as "
        // word ".
        if (SeedGuard.looksLikeSeed(NoteKind.SUMMARY, "summary", text) ||
            SeedGuard.looksLikeSeed(NoteKind.SUMMARY, "summary",
                html.replace(Regex("<[^>]+>"), " "))) {
            post { _status.value = _status.value.copy(
                lastError = "Blocked a summary that looked like a seed.") }
            return
        }
        // If the text or HTML is blank after capping, the summary is dropped without setting any
        // error.
        if (text.isBlank() || html.isBlank()) return
        notes.upsert(draft.copy(kind = NoteKind.SUMMARY, text = text, wantsAction = false,
            status = NoteStatus.SENT, html = html,
            direction = BotNote.Direction.IN))
    }

    private fun post(block: () -> Unit) {
        // Runs inline when already on the main thread, keeping the caller's order; otherwise the
        // block is queued to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
