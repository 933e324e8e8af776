/*
 * Merges FlipSend pipe state, pairing, hub notes and local screen state into one UiState flow that
 * the Compose UI observes, and exposes actions that change those flows or push JSON messages to
 * the PC through app.hub. Actions that need a signature build a transaction XDR with DeskProof and
 * pass a SEP-7 request to the wallet through WalletSign.launch. The signed result comes back
 * through onApprovalSigned, onMandateSigned or onSignedXdr. allowProposal must run before
 * onApprovalSigned, because it records which proposal the signature belongs to. Each outcome is
 * reported as a toast string, which the UI clears with consumeToast.
 */
package org.garvavex.botlink.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject
import org.garvavex.botlink.BotLinkApp
import org.garvavex.botlink.desk.DeskJson
import org.garvavex.botlink.desk.DeskPolicy
import org.garvavex.botlink.desk.DeskProof
import org.garvavex.botlink.desk.DeskState
import org.garvavex.botlink.desk.MandateView
import org.garvavex.botlink.desk.Proposal
import org.garvavex.botlink.flipsend.FlipSendPipe
import org.garvavex.botlink.flipsend.PipeExport
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.wallet.WalletSign

// State management for Bot Link. A single source of truth the Compose UI
// observes. It holds pairing material and the result of approve / sign flows.
// Signing is delegated to the GarvaVex wallet over SEP-7.
class BotLinkViewModel(private val app: BotLinkApp) : ViewModel() {

    /**
     * combine's typed overloads accept at most five flows, so the eleven inputs are packed into
     * two Quads and a Triple and then combined once more.
     */
    private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    /**
     * These four values are read once at construction. After that they change only through the
     * methods below, so outside changes stay invisible until, for example, refreshFlipSend runs.
     */
    private val flipInstalled = MutableStateFlow(app.flipSend.isInstalled)
    private val pipeStatus = MutableStateFlow(app.flipSend.pipeStatus())
    private val pairing = MutableStateFlow(app.pairing.current())
    private val armed = MutableStateFlow(app.pairing.actionsArmed())
    private val selectedId = MutableStateFlow<String?>(null)
    private val draft = MutableStateFlow("")
    private val toast = MutableStateFlow<String?>(null)
    private val tab = MutableStateFlow(UiState.Tab.Inbox)
    /**
     * Each openAiRoom call increments it, so the UI sees a new value even when the same request
     * repeats.
     */
    private val openAiRoomRequests = MutableStateFlow(0L)

    /**
     * The upstream stays active for 4 seconds after the last subscriber leaves. Until the first
     * emission, only pairing is filled in and every other field keeps UiState's default.
     */
    val ui: StateFlow<UiState> = combine(
        combine(flipInstalled, pipeStatus, pairing, armed) { i, p, c, a ->
            Quad(i, p, c, a)
        },
        combine(app.notes.notes, app.hub.status, selectedId, draft) {
                notes, status, sel, d ->
            Quad(notes, status, sel, d)
        },
        combine(toast, tab, openAiRoomRequests) { t, tb, requests -> Triple(t, tb, requests) }
    ) { first, second, third ->
        UiState(
            flipSendInstalled = first.a,
            pipeStatus = first.b,
            pairing = first.c,
            actionsArmed = first.d,
            notes = second.a,
            link = second.b,
            selectedId = second.c,
            draft = second.d,
            toast = third.first,
            tab = third.second,
            openAiRoomRequests = third.third
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(4_000),
        initialValue = UiState(pairing = pairing.value)
    )

    /** The desk state, straight from the desk store. */
    val desk: StateFlow<DeskState> = app.desk.state

    /**
     * Installation is always re-read, but the pipe status follows the stickier rule below.
     */
    fun refreshFlipSend() {
        flipInstalled.value = app.flipSend.isInstalled
        val p = app.flipSend.pipeStatus()
        // Any other known status is only replaced when FlipSend went missing
        // or stopped exporting its pipe.
        if (pipeStatus.value == FlipSendPipe.Status.Missing ||
            pipeStatus.value == FlipSendPipe.Status.NotExported ||
            pipeStatus.value == FlipSendPipe.Status.Advertised) {
            // The current status is a setup state, so it takes whatever FlipSend reports now.
            pipeStatus.value = p
        } else if (p == FlipSendPipe.Status.Missing ||
            p == FlipSendPipe.Status.NotExported) {
            // The current status is a stored result, such as one set by onPipeResult. It is kept
            // unless FlipSend is now Missing or NotExported; a fresh Advertised does not overwrite
            // it.
            pipeStatus.value = p
        }
    }

    // The one implicit query intent. Only built when FlipSend actually
    // advertises its exported pipe.
    fun pipeQueryIntent(): Intent? {
        // This checks the export declaration through pipeExport, not the cached pipeStatus flow.
        if (app.flipSend.pipeExport() != PipeExport.Advertised) return null
        return FlipSendPipe.queryIntent()
    }

    fun onPipeResult(status: FlipSendPipe.Status) {
        // Unlike refreshFlipSend, this replaces the status unconditionally.
        pipeStatus.value = status
    }

    fun openFlipSend() {
        val intent = app.flipSend.launchIntent()
        if (intent != null) {
            // The activity is started from the Application context rather than an Activity, so it
            // needs the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(intent)
        } else {
            toast.value = "FlipSend is installed but has no launcher activity."
        }
    }

    // ---- Desk: proposals ----

    /** Ask the PC to resend unresolved proposals. */
    fun syncDesk() {
        // The pushJson result is ignored here, so an unsent sync request gives the user no
        // feedback.
        app.hub.pushJson(JSONObject().put("kind", "proposals.sync"))
    }

    /** Change the standing policy. Best-effort sync to the PC. */
    fun setPolicy(next: DeskPolicy) {
        // The policy is stored locally before any network attempt, so it is kept even when the
        // push fails.
        app.desk.setPolicy(next)
        // Arming mirrors the pause flag. It is written both to the pairing store and to the flow
        // so the UI updates immediately.
        val armedNow = !next.paused
        app.pairing.setActionsArmed(armedNow)
        armed.value = armedNow
        val sent = app.hub.pushJson(
            JSONObject()
                .put("kind", "policy")
                .put("paused", next.paused)
                .put("default", next.default)
                .put("expiry_minutes", next.expiryMinutes)
        )
        // A successful send clears any existing toast instead of showing a message.
        toast.value = if (!sent) {
            "Saved here. The PC gets it when it is on the pipe."
        } else null
    }

    /**
     * Approve one proposal. Anything that acts for you is only allowed if it
     * is still pending and unexpired; otherwise refuse loudly.
     */
    fun allowProposal(context: Context, p: Proposal) {
        // This is epoch seconds. effectiveDecision receives it, so an expired proposal reports
        // something other than "pending" and is refused here.
        val now = System.currentTimeMillis() / 1000
        if (p.effectiveDecision(now) != "pending") {
            toast.value = "That request expired. Expired means denied."
            return
        }
        // A proposal that needs no signature is sent as allowed at once, with no wallet round
        // trip.
        if (!p.needsSignature) {
            // No signature needed. Allow immediately.
            sendDecision(p.id, allow = true, reason = "", approvalXdr = "")
            return
        }
        // Build a one-shot approval and hand it to the wallet. It expires
        // with the request, so a delayed signature cannot act later.
        val mandate = app.desk.state.value.mandate
        // Registration proposals carry their own signer key and network. Those are used when
        // non-blank; otherwise the active mandate supplies them, and with no mandate the value is
        // blank.
        val keyId = if (p.isRegistration && p.signerKey.isNotBlank()) {
            p.signerKey
        } else {
            mandate?.keyId ?: ""
        }
        val network = if (p.isRegistration && p.signerNetwork.isNotBlank()) {
            p.signerNetwork
        } else {
            mandate?.network ?: ""
        }
        val hash = p.approval
        // Only the key and the approval hash are checked. A blank network still continues to the
        // wallet.
        if (keyId.isBlank() || hash == null) {
            toast.value = "Outside any mandate. Sign a mandate first."
            return
        }
        // p.expiresAt is passed into the transaction, so the signed approval carries the
        // proposal's expiry.
        val xdr = DeskProof.phoneTxXdr(
            keyId, "botlink.approve", DeskProof.approvalHash(hash), p.expiresAt
        )
        if (xdr == null) {
            toast.value = "Could not build the approval for the wallet."
            return
        }
        // This is set only after the XDR is built. A later allowProposal overwrites it, so only
        // the most recent proposal receives the wallet's signature.
        awaitingApproval = p.id
        val prefix = if (p.isRegistration) "Bot Link: register " else "Bot Link: allow "
        val sep7 = DeskProof.sep7(
            xdr, network, keyId, "botlink://approve/signed",
            prefix + p.originName.ifBlank { p.action }
        )
        // Whatever string WalletSign.launch returns becomes the toast, including null.
        toast.value = WalletSign.launch(context, sep7)
    }

    /** Deny: never act. No signature needed to say no. */
    fun denyProposal(p: Proposal, reason: String) {
        sendDecision(p.id, allow = false, reason = reason, approvalXdr = "")
    }

    private fun sendDecision(
        ref: String, allow: Boolean, reason: String, approvalXdr: String
    ) {
        val body = JSONObject()
            .put("kind", "proposal.decision")
            .put("ref", ref)
            .put("allow", allow)
        // Blank optional fields are left out of the JSON entirely, not sent as empty strings.
        if (reason.isNotBlank()) body.put("reason", reason)
        if (approvalXdr.isNotBlank()) body.put("approvalXdr", approvalXdr)
        val sent = app.hub.pushJson(body)
        // A failed send takes priority over the allow or deny wording.
        toast.value = when {
            !sent ->
                "Not sent: the PC is not on the pipe. Nothing runs without this decision."
            allow -> "Allowed. Sent to the PC."
            else -> "Denied. The agent receives denied."
        }
    }

    // Which proposal an approval signature is for. Set by allowProposal,
    // consumed by onApprovalSigned.
    private var awaitingApproval: String? = null

    /** The wallet returned a signed approval blob. Release the held decision. */
    fun onApprovalSigned(xdr: String) {
        val ref = awaitingApproval
        // The marker is cleared before use, so a repeated callback for the same signature finds
        // nothing and the approval cannot be sent twice.
        awaitingApproval = null
        if (ref == null) {
            toast.value = "Signed, but no request is waiting."
            return
        }
        sendDecision(ref, allow = true, reason = "", approvalXdr = xdr)
    }

    // ---- Desk: mandate ----

    /** Hand a mandate to the wallet for signing. */
    fun signMandate(context: Context, m: MandateView) {
        // No marker is recorded here. onMandateSigned instead pairs the signature with whatever
        // pendingMandate the desk store holds when the wallet returns.
        val xdr = DeskProof.phoneTxXdr(
            m.keyId, "botlink.mandate", DeskProof.mandateHash(m.body), m.expiry
        )
        if (xdr == null) {
            toast.value = "That mandate has no valid wallet key."
            return
        }
        val sep7 = DeskProof.sep7(
            xdr, m.network, m.keyId, "botlink://mandate/signed",
            "Bot Link mandate for " + m.agent
        )
        toast.value = WalletSign.launch(context, sep7)
    }

    /** The wallet returned the signed mandate. Send it to the PC. */
    fun onMandateSigned(xdr: String) {
        val pending = app.desk.state.value.pendingMandate
        if (pending == null) {
            toast.value = "Signed, but no mandate is waiting."
            return
        }
        // The PC receives the mandate body, serialised with DeskJson, together with the signed
        // XDR.
        val sent = app.hub.pushJson(
            JSONObject()
                .put("kind", "mandate.signed")
                .put("mandate", DeskJson.toJson(pending.body))
                .put("xdr", xdr)
        )
        toast.value = if (sent) "Mandate signed. Sent to the PC."
        else "Signed, but the PC is not on the pipe."
    }

    /**
     * Both the persisted flag and the flow are updated, so the UI and app.pairing agree.
     */
    fun setArmed(value: Boolean) {
        app.pairing.setActionsArmed(value)
        armed.value = value
        toast.value = if (value)
            "Bot actions on. Approve is still required for anything that acts for you."
        else
            "Bot actions off. Incoming act notes will sit in Held."
    }

    fun rotatePairing() {
        // Only the armed flow is reset to false here; app.pairing.setActionsArmed is not called.
        pairing.value = app.pairing.rotate()
        armed.value = false
        toast.value = "New pairing code. Type this into the PC companion."
    }

    fun select(id: String?) { selectedId.value = id }

    fun setTab(next: UiState.Tab) { tab.value = next }

    fun setDraft(text: String) { draft.value = text }

    fun openAiRoom(text: String?) {
        val prompt = text.orEmpty()
        // A null or empty argument keeps the current draft; otherwise the draft is replaced and
        // capped at 2000 characters.
        if (prompt.isNotEmpty()) draft.value = prompt.take(BotNote.MAX_CHARS)
        selectedId.value = null
        tab.value = UiState.Tab.Inbox
        openAiRoomRequests.value += 1
    }

    fun sendDraft() {
        // On a null note the method returns silently. On a REJECTED_SEED note it shows a toast. In
        // both cases the draft is kept.
        val note = app.hub.sendNote(draft.value)
        if (note == null || note.status == NoteStatus.REJECTED_SEED) {
            if (note?.status == NoteStatus.REJECTED_SEED) {
                toast.value = "Blocked. No seeds on this channel."
            }
            return
        }
        draft.value = ""
        toast.value = "Sent to outbox."
        tab.value = UiState.Tab.Outbox
    }

    fun approve(id: String, approved: Boolean) {
        val result = app.hub.approve(id, approved)
        toast.value = when {
            // A null result while approving with actions disarmed is taken to mean arming is the
            // cause. For example, approve(id, true) with actionsArmed false and a null result
            // shows the hint; with approved false it shows the generic failure.
            result == null && !app.pairing.actionsArmed() && approved ->
                "Turn on Allow bot actions, then tap Approve."
            result == null ->
                "Could not update that note."
            approved && !result.sep7.isNullOrBlank() -> {
                // The note is selected so that onSignedXdr attaches the wallet's reply to this
                // note.
                selectedId.value = id
                "Approved. Open GarvaVex to sign. Bot Link never holds keys."
            }
            approved -> "Approved. Decision sent to the PC companion."
            else -> "Denied. The bot should not act."
        }
    }

    /** Hand a SEP-7 request to the wallet. The result comes back via deep link. */
    fun signInWallet(context: Context, sep7: String) {
        toast.value = WalletSign.launch(context, sep7)
    }

    /** The wallet returned a signed XDR. Attach it as payment proof. */
    fun onSignedXdr(xdr: String) {
        // The selected note wins. Otherwise the first note that has a SEP-7 request, no signed XDR
        // yet, and status APPROVED or PENDING is used.
        val target = selectedId.value
            ?: ui.value.notes.firstOrNull { n ->
                !n.sep7.isNullOrBlank() && n.signedXdr.isNullOrBlank() &&
                    (n.status == NoteStatus.APPROVED || n.status == NoteStatus.PENDING)
            }?.id
        if (target == null) {
            toast.value = "Signed, but no spend note is waiting."
            return
        }
        val updated = app.hub.attachPayment(target, xdr)
        toast.value = if (updated != null)
            "Signed in the wallet. Payment proof sent to the PC companion."
        else
            "Could not attach that signature."
    }

    fun notice(msg: String) { toast.value = msg }

    fun consumeToast() { toast.value = null }

    companion object {
        /**
         * The cast requires the Application to be a BotLinkApp; any other Application makes create
         * throw ClassCastException.
         */
        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    BotLinkViewModel(application as BotLinkApp) as T
            }
    }
}
