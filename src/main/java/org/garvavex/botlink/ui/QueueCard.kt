/*
 * Draws the agent action desk in Compose: an action queue of proposals with Allow and Deny, a
 * mandate status line, a policy card whose rows cycle through values, and recent record rows with
 * an expandable proof. The helpers hm, stroops and decisionColor turn unix-second timestamps,
 * 7-decimal amounts and decision strings into the text and colors these composables show. Data
 * comes in from DeskState, DeskPolicy and RecordRow, and every change goes back out through
 * callbacks such as onAllow, onDeny, onSignMandate and onPolicy. The composables keep only local
 * UI state: the proposal being denied, the typed deny reason, and whether a record's proof is
 * open.
 */
package org.garvavex.botlink.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.garvavex.botlink.desk.DeskPolicy
import org.garvavex.botlink.desk.DeskProof
import org.garvavex.botlink.desk.DeskState
import org.garvavex.botlink.desk.MandateView
import org.garvavex.botlink.desk.Proposal
import org.garvavex.botlink.desk.RecordRow
import org.garvavex.botlink.desk.Route
import org.garvavex.botlink.ui.theme.Cream as cream
import org.garvavex.botlink.ui.theme.DeepSpace as deepSpace
import org.garvavex.botlink.ui.theme.Gold as gold
import org.garvavex.botlink.ui.theme.Muted as muted
import org.garvavex.botlink.ui.theme.Stamp as stamp
import org.garvavex.botlink.ui.theme.Teal as teal

/**
 * QShape outlines whole cards, and QRow clips and borders each proposal or record row inside them.
 */
private val QShape = RoundedCornerShape(14.dp)
private val QRow = RoundedCornerShape(10.dp)
/**
 * Red marks the paused chip, errors, any decision other than allowed or pending, unrecognised risk
 * levels, and failed or unknown runs.
 */
private val Red = Color(0xFFE5867A)

/** Clock-time for a desk timestamp (unix seconds). */
fun hm(sec: Long?): String =
    if (sec == null || sec <= 0) "—"
    else SimpleDateFormat("HH:mm", Locale.US).format(Date(sec * 1000))

/** Formats a stroop amount (7 decimals) followed by the asset code before any ':'. */
fun stroops(v: Long?, asset: String? = "XLM"): String {
    // A null amount shows "none", so an absent amount stays distinct from zero, which shows "0
    // XLM" because its fraction trims to empty.
    if (v == null) return "none"
    // Worked example: 12_500_000 gives whole 1 and remainder 2_500_000, which pads to "2500000"
    // and trims to "25", giving "1.25 XLM".
    val whole = v / 10_000_000
    // padStart restores the fraction's leading zeros before trailing zeros are trimmed, so 5
    // stroops becomes "0000005" and shows as "0.0000005".
    val frac = (v % 10_000_000).toString().padStart(7, '0').trimEnd('0')
    val amount = if (frac.isEmpty()) "$whole" else "$whole.$frac"
    // An asset such as "USDC:ISSUER" shows as "USDC", an asset without ':' shows whole, and a null
    // asset falls back to XLM.
    val unit = asset?.substringBefore(':') ?: "XLM"
    return "$amount $unit"
}

/**
 * Only the exact strings "allowed" and "pending" get teal or gold; every other decision, "expired"
 * included, is red.
 */
fun decisionColor(d: String): Color = when (d) {
    "allowed" -> teal
    "pending" -> gold
    else -> Red
}

/**
 * The pill border uses the text color at 45% alpha, so each chip's outline always matches its
 * label.
 */
@Composable
private fun Chip(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), CircleShape)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The action queue: a header with the paused and pending chips, the mandate
 * line, the last error, and up to 30 proposals with Allow / Deny.
 */
@Composable
fun QueueCard(
    desk: DeskState,
    now: Long,
    onAllow: (Proposal) -> Unit,
    onDeny: (Proposal, String) -> Unit,
    onSignMandate: (MandateView) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Holds the proposal whose Deny was tapped; while it is non-null the DenyDialog below is
    // shown, and it survives recomposition through remember.
    var denying by remember { mutableStateOf<Proposal?>(null) }
    // The badge is worked out from the desk at the given time, and the pending chip appears only
    // when it is above zero.
    val badge = desk.badge(now)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.035f), QShape)
            .border(1.dp, gold.copy(alpha = 0.3f), QShape)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Action queue", modifier = Modifier.weight(1f), color = cream, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // PAUSED follows the policy flag, the same one that PolicyCard toggles.
            if (desk.policy.paused) Chip("PAUSED", Red)
            if (badge > 0) Chip("$badge pending", gold)
        }

        MandateLine(desk, now, onSignMandate)

        // The last error shows in red and is cut to two lines with an ellipsis.
        desk.lastError?.let {
            Text(it, color = Red, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }

        // The hint shows only for an empty list; the take(30) loop below then draws nothing.
        if (desk.proposals.isEmpty()) {
            Text(
                "Agent proposals land here. Nothing runs until it is allowed.",
                color = muted, fontSize = 13.sp,
            )
        }

        // Only the first 30 proposals in list order get rows. Deny does not call onDeny directly
        // but stores the proposal to open the dialog.
        desk.proposals.take(30).forEach { proposal ->
            ProposalRow(proposal, now, onAllow = { onAllow(proposal) }, onDeny = { denying = proposal }, onOpenUrl = onOpenUrl)
        }
    }

    // The dialog sits outside the Column. Confirming calls onDeny with the reason and then clears
    // denying; dismissing clears it without calling onDeny.
    denying?.let { proposal ->
        DenyDialog(onDismiss = { denying = null }, onDeny = { reason -> onDeny(proposal, reason); denying = null })
    }
}

/**
 * The mandate line: a pending mandate request with a Sign link, or the
 * state of the current mandate.
 */
@Composable
private fun MandateLine(desk: DeskState, now: Long, onSignMandate: (MandateView) -> Unit) {
    // A pending mandate request takes precedence over the current mandate in both the text and the
    // Sign link.
    val pendingRequest = desk.pendingMandate
    val mandate = desk.mandate
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            if (pendingRequest != null) {
                // An empty origins list joins to an empty string, so ifBlank falls back to the
                // agent name.
                val who = pendingRequest.origins.joinToString(", ").ifBlank { pendingRequest.agent }
                "Mandate request · $who · cap ${stroops(pendingRequest.ceiling)} · until ${hm(pendingRequest.expiry)}"
            } else if (mandate == null) {
                "No mandate · every action asks"
            } else if (now > mandate.expiry) {
                "Mandate expired · every action asks"
            } else {
                "Mandate ${mandate.id.takeLast(6)} · ${mandate.origins.size} bots · left ${stroops(mandate.balance)} / ${stroops(mandate.ceiling)} · until ${hm(mandate.expiry)}"
            },
            modifier = Modifier.weight(1f), color = stamp, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Sign appears only with a pending request, and tapping it hands that request to
        // onSignMandate.
        if (pendingRequest != null) {
            Text(
                "Sign",
                modifier = Modifier
                    .clickable(role = Role.Button) { onSignMandate(pendingRequest) }
                    .semantics { contentDescription = "Sign mandate in GarvaVex" },
                color = gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun ProposalRow(
    proposal: Proposal,
    now: Long,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // The chip text, its color, and whether Allow/Deny or the decision details appear all follow
    // this value, computed against now.
    val decision = proposal.effectiveDecision(now)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(QRow)
            .background(deepSpace.copy(alpha = 0.45f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), QRow)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The origin name, falling back to the agent when blank.
            Text(
                "${proposal.originName.ifBlank { proposal.agent }} · ${proposal.action}",
                modifier = Modifier.weight(1f), color = cream, fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // An expired proposal is labelled "expired · denied", and decisionColor makes it red.
            Chip(if (decision == "expired") "expired · denied" else decision, decisionColor(decision))
        }

        // Example: costAmount 10_000_000 with asset "XLM" and fiat "$0.10" gives "1 XLM ≈ $0.10".
        // Without an amount the text is "no cost", even when a fiat value is present.
        val cost = proposal.costAmount?.let { stroops(it, proposal.costAsset) + (proposal.costFiat?.let { fiat -> " ≈ $fiat" } ?: "") } ?: "no cost"
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The risk chip is teal for "read-only", gold for "write" and red for any other value.
            Chip(proposal.risk, when (proposal.risk) { "read-only" -> teal; "write" -> gold; else -> Red })
            Text(
                "${proposal.target} · $cost",
                color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Route.text receives the route plus "agent @ device" as a second argument, followed by
        // the id and the asked and expiry clock times.
        Text(
            "${Route.text(proposal.route, "${proposal.agent} @ ${proposal.device}")} · ${proposal.id}" +
                " · asked ${hm(proposal.requestedAt)} · expires ${hm(proposal.expiresAt)}" +
                when {
                    // Registration is checked before needsSignature, so a registration proposal
                    // never shows the plain "needs signature" note.
                    proposal.isRegistration ->
                        " · awaiting your registration signature · no permissions until a mandate"
                    proposal.needsSignature ->
                        " · needs signature"
                    else -> ""
                },
            color = stamp, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )

        // Allow and Deny exist only while the effective decision is pending; once it is decided or
        // expired, the row shows its history instead.
        if (decision == "pending") {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "Allow",
                    modifier = Modifier.clickable(role = Role.Button, onClick = onAllow).padding(vertical = 2.dp),
                    color = teal, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Deny",
                    modifier = Modifier.clickable(role = Role.Button, onClick = onDeny).padding(vertical = 2.dp),
                    color = Red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        } else {
            // This maps the run state to text, and any other value, null included, maps to null
            // and is dropped by listOfNotNull. The decided time falls back to expiresAt for
            // expired rows, and to "—" otherwise.
            val run = when (proposal.runState) {
                "running" -> "running"
                "done" -> "ran"
                "failed" -> "failed: ${proposal.runError ?: "unknown reason"}"
                "unknown" -> "outcome unknown (Bot Link stopped mid-run)"
                else -> null
            }
            // The decision line names when and by whom it was decided.
            Text(
                listOfNotNull(
                    "decided ${hm(proposal.decidedAt ?: (if (decision == "expired") proposal.expiresAt else null))}" +
                        (proposal.decidedBy?.let { " by $it" } ?: ""),
                    proposal.reason?.let { "“$it”" },
                    run,
                    proposal.receiptId?.let { "receipt $it" },
                ).joinToString(" · "),
                color = if (proposal.runState == "failed" || proposal.runState == "unknown") Red else muted,
                fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The transcript link appears only on decided rows that carry a URL, and it opens
            // through onOpenUrl.
            proposal.transcriptUrl?.let { url ->
                Text(
                    "Transcript",
                    modifier = Modifier.clickable(role = Role.Button) { onOpenUrl(url) },
                    color = gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun DenyDialog(onDismiss: () -> Unit, onDeny: (String) -> Unit) {
    // The reason lives only while the dialog is in composition, and clearing denying removes it,
    // so each new dialog starts empty.
    var reason by remember { mutableStateOf("") }
    // Typed newlines become spaces and input is capped at 140 characters. Confirm trims the text,
    // so an empty reason can be passed to onDeny.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Deny this proposal?", color = cream) },
        text = {
            OutlinedTextField(
                value = reason, onValueChange = { reason = it.replace('\n', ' ').take(140) },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("Reason (optional, shown in the record)") },
            )
        },
        confirmButton = { TextButton(onClick = { onDeny(reason.trim()) }) { Text("Deny", color = Red) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = muted) } },
    )
}

/**
 * The Desk policy: whether agents are paused, the default mode for new
 * proposals, and how long a proposal waits before it expires.
 */
@Composable
fun PolicyCard(policy: DeskPolicy, onPolicy: (DeskPolicy) -> Unit, modifier: Modifier = Modifier) {
    // Compact rows; tap a row to cycle its value.
    val modes = listOf(
        "ask" to "Ask every time",
        "auto_read_only" to "Auto read-only",
        "auto_under_cap" to "Auto under cap",
    )
    // These are the expiry choices in minutes; tapping steps to the next one and wraps from 60
    // back to 5.
    val expiries = listOf(5, 10, 15, 30, 60)
    Column(
        modifier
            .heightIn(min = 116.dp)
            .background(Color.White.copy(alpha = 0.035f), QShape)
            .border(1.dp, Color.White.copy(alpha = 0.09f), QShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("POLICY", color = muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)

        // Each tap sends a copy with paused flipped, and the card shows whatever policy comes
        // back.
        PolicyLine("Agents", if (policy.paused) "Paused" else "Running", if (policy.paused) Red else teal) {
            onPolicy(policy.copy(paused = !policy.paused))
        }

        // An unrecognised default shows as "Ask every time", index 0, so the next tap sets
        // "auto_read_only".
        val modeIndex = modes.indexOfFirst { it.first == policy.default }.coerceAtLeast(0)
        PolicyLine("New", modes[modeIndex].second, cream) {
            onPolicy(policy.copy(default = modes[(modeIndex + 1) % modes.size].first))
        }

        // An expiry not in the list counts as index 1, so a policy of 7 minutes shows "7 min" and
        // one tap sets it to 15.
        val expiryIndex = expiries.indexOf(policy.expiryMinutes).let { if (it < 0) 1 else it }
        PolicyLine("Expire", "${policy.expiryMinutes} min", cream) {
            onPolicy(policy.copy(expiryMinutes = expiries[(expiryIndex + 1) % expiries.size]))
        }
    }
}

/**
 * The whole row is the tap target, and its content description combines the label and the current
 * value for screen readers.
 */
@Composable
private fun PolicyLine(label: String, value: String, valueColor: Color, onTap: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onTap)
            .semantics { contentDescription = "$label: $value. Tap to change." },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = muted, fontSize = 12.sp)
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The record: the last six rows, newest first. Each line shows its route,
 * size, paths, charge, balance after and receipt; tapping it shows the full
 * sent and landed hashes and the settlement.
 */
@Composable
fun RecordRows(records: List<RecordRow>) {
    // This treats the list as oldest-first: with 10 rows it shows rows 9 down to 4, newest on top,
    // and with fewer than six rows it shows them all.
    records.takeLast(6).reversed().forEach { record ->
        // Keyed by the record, so an open proof stays with its record when a new one is appended.
        key(record.mandateId, record.counter) { RecordLine(record) }
    }
}

@Composable
private fun RecordLine(record: RecordRow) {
    // The open flag is local to this line and is not saved; it starts closed each time the line
    // enters composition.
    val proofOpen = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(QRow)
            .background(deepSpace.copy(alpha = 0.45f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), QRow)
            .clickable(role = Role.Button) { proofOpen.value = !proofOpen.value }
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "#${record.counter} ${record.name}", modifier = Modifier.weight(1f), color = cream,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Whether the delivered hash matched the sent one.
            when (record.deliveredOk) {
                // deliveredOk has three states: true for a match, false for a mismatch, and null
                // for not checked, each with its own chip.
                true -> Chip("match", teal)
                false -> Chip("no match", Red)
                null -> Chip("not checked", muted)
            }
        }
        // The one-line summary joins the route, byte count, path line, charge, balance after and
        // receipt id, and ellipsizes any overflow.
        Text(
            "${Route.text(record.route, record.agent)} · ${record.bytes} B · ${record.pathLine} · ${stroops(record.charge)} · left ${stroops(record.balanceAfter)} · ${record.receiptId}",
            color = stamp, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Collapsed by default; tapping the line opens the full proof.
        if (proofOpen.value) {
            // The full route line is skipped when the route string is empty.
            if (record.route.isNotEmpty()) {
                Text(
                    "route ${Route.full(record.route)}",
                    color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                )
            }
            Text("sent  ${record.artifactHash}", color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // A missing delivered hash shows as a dash.
            Text("landed ${record.deliveredHash ?: "—"}", color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Text(
                "settle ${record.settlementMode} ${record.settlementTx}",
                color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            )
        } else {
            // While collapsed, both hashes go through DeskProof.short, and the delivered hash may
            // be null here.
            Text(
                "sent ${DeskProof.short(record.artifactHash)} · landed ${DeskProof.short(record.deliveredHash)}",
                color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1,
            )
        }
    }
}
