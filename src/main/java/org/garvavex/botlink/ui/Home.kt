/*
 * The home screen: the pipe and relay lines, then three tabs. Inbox holds the approvals stack, the
 * room summaries, the desk's action queue, the incoming notes and the draft box; Outbox the sent
 * notes; Settings the pairing code, the bot-actions switch, FlipSend's pipe and the desk policy.
 * A tapped note opens over the tabs with its actions.
 */
package org.garvavex.botlink.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteKind
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.ui.theme.Cream
import org.garvavex.botlink.ui.theme.DeepSpace
import org.garvavex.botlink.ui.theme.Muted
import org.garvavex.botlink.ui.theme.Teal

/**
 * Collects ui and desk as state, so any change to either recomposes this screen.
 */
@Composable
fun Home(vm: BotLinkViewModel, onQueryPipe: () -> Unit) {
    val ui by vm.ui.collectAsState()
    val desk by vm.desk.collectAsState()
    val context = LocalContext.current
    // URL opener shared with QueueCard; runCatching drops the failure when no app can open the
    // link.
    val open: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
    Column(Modifier.fillMaxSize().background(DeepSpace).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${pipeLine(ui.link)} · ${ui.link.lanDetail} · ${ui.link.relayDetail}", color = Teal, fontSize = 13.sp)
        Text(relayCaption(ui.link), color = Muted, fontSize = 12.sp)
        // The error line shows only while lastError is non-null. The toast stays until it is
        // tapped, which calls consumeToast.
        ui.link.lastError?.let { Text(it, color = Color(0xFFE07A6A), fontSize = 12.sp) }
        ui.toast?.let { Text(it, color = Cream, modifier = Modifier.clickable { vm.consumeToast() }) }
        val selected = ui.selected
        // A selected note replaces the tabs entirely: return@Column leaves the tab row and panes
        // undrawn until select(null) is called.
        if (selected != null) {
            NoteDetail(selected, vm)
            return@Column
        }
        // selectedTabIndex is the enum ordinal, so UiState.Tab must list Inbox, Outbox and Status
        // in the same order as the three Tab calls below.
        TabRow(selectedTabIndex = ui.tab.ordinal, containerColor = DeepSpace, contentColor = Cream) {
            Tab(ui.tab == UiState.Tab.Inbox, { vm.setTab(UiState.Tab.Inbox) }, text = { Text("Inbox") })
            Tab(ui.tab == UiState.Tab.Outbox, { vm.setTab(UiState.Tab.Outbox) }, text = { Text("Outbox") })
            Tab(ui.tab == UiState.Tab.Status, { vm.setTab(UiState.Tab.Status) }, text = { Text(settingsLabel(ui.pending)) })
        }
        when (ui.tab) {
            UiState.Tab.Inbox -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most three approval lines show, and only when showApprovals allows; tapping
                // one opens its note by id.
                if (showApprovals(ui.notes)) {
                    approvalEntries(ui.notes).take(3).forEach { n ->
                        Text("${pendingTitle(n)} · ${pendingDetail(n)} · ${agoLabel(n.createdAt)}", color = Cream,
                            modifier = Modifier.clickable { vm.select(n.id) })
                    }
                }
                // Only the first room summary shows, cut to two lines.
                roomBlurbs(ui.notes).firstOrNull()?.let { n ->
                    Text("Room: ${n.text}", color = Muted, maxLines = 2, modifier = Modifier.clickable { vm.select(n.id) })
                }
                // now is given in epoch seconds, so 1_234_567 ms becomes 1_234 s. It is read only
                // when Home recomposes, not on a timer.
                QueueCard(desk, System.currentTimeMillis() / 1000, { vm.allowProposal(context, it) },
                    { p, reason -> vm.denyProposal(p, reason) }, { vm.signMandate(context, it) }, open)
                // weight(1f) gives the inbox the height left over after the fixed rows, which
                // keeps the draft row at the bottom.
                InboxPane(ui.inbox, Modifier.weight(1f)) { vm.select(it) }
                // remember keeps one FocusRequester across recompositions, so the field stays
                // attached to the same requester.
                val focus = remember { FocusRequester() }
                // Keyed on the request counter, so each increment reruns the effect and focuses
                // the draft box; zero means no request yet. runCatching drops the exception
                // requestFocus throws when the requester is not attached.
                LaunchedEffect(ui.openAiRoomRequests) { if (ui.openAiRoomRequests > 0) runCatching { focus.requestFocus() } }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // heightIn caps the field at 120 dp, so a long draft scrolls inside it instead
                    // of growing the row.
                    OutlinedTextField(ui.draft, vm::setDraft, Modifier.weight(1f).focusRequester(focus).heightIn(max = 120.dp),
                        placeholder = { Text("Note to your PC") })
                    TextButton(onClick = vm::sendDraft) { Text("Send") }
                }
            }
            UiState.Tab.Outbox -> OutboxPane(ui.outbox, Modifier.weight(1f))
            // Scrolls vertically so every row stays reachable when the rows exceed the height left
            // under the tabs.
            UiState.Tab.Status -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pairing code and room print blank while ui.pairing is null, and a null ipv4
                // reads as offline.
                Text("Pairing code: ${ui.pairing?.displayCode.orEmpty()}", color = Cream, fontSize = 18.sp)
                Text("Phone ${ui.link.ipv4 ?: "offline"} · room ${ui.pairing?.roomId.orEmpty()}", color = Muted, fontSize = 12.sp)
                TextButton(onClick = RotatePairingAction(vm)) { Text("New pairing code") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Allow bot actions", color = Cream, modifier = Modifier.weight(1f))
                    Switch(ui.actionsArmed, vm::setArmed)
                }
                Text("FlipSend: ${ui.pipeStatus.settingsLine()}", color = Muted)
                Row {
                    // Open FlipSend appears only when it is installed. Ask FlipSend always shows
                    // and runs MainActivity's query, which does nothing when pipeQueryIntent is
                    // null.
                    if (ui.flipSendInstalled) TextButton(onClick = vm::openFlipSend) { Text("Open FlipSend") }
                    TextButton(onClick = onQueryPipe) { Text("Ask FlipSend") }
                }
                PolicyCard(desk.policy, vm::setPolicy)
                TextButton(onClick = vm::syncDesk) { Text("Resend open requests") }
                RecordRows(desk.records)
            }
        }
    }
}

/**
 * Rows are keyed by note id, so ids must be unique within the list because LazyColumn rejects
 * duplicate keys; a row keeps its state when notes are reordered.
 */
@Composable
fun InboxPane(items: List<BotNote>, modifier: Modifier, onOpen: (String) -> Unit) {
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(items.size, InboxPaneItemKey(items) { it.id }, InboxPaneContentType(items, InboxPaneNoContentType)) {
            InboxPaneItemContent(items, onOpen)(this, it)
        }
    }
}

/**
 * Uses the same keyed layout as InboxPane, so the same unique-id rule holds for sent notes.
 */
@Composable
fun OutboxPane(items: List<BotNote>, modifier: Modifier) {
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(items.size, OutboxPaneItemKey(items) { it.id }, OutboxPaneContentType(items, OutboxPaneNoContentType)) {
            OutboxPaneItemContent(items)(this, it)
        }
    }
}

/**
 * A null onClick leaves the card unclickable, as NoteDetail uses it. clickable is applied before
 * padding, so the padded area also takes the tap.
 */
@Composable
fun NoteCard(note: BotNote, onClick: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(10.dp))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(10.dp),
    ) {
        // Kind and status print as lowercase enum names.
        Text("${note.from} · ${note.kind.name.lowercase()} · ${note.status.name.lowercase()} · ${agoLabel(note.createdAt)}",
            color = Muted, fontSize = 12.sp)
        Text(note.text, color = Cream, maxLines = 4)
    }
}

@Composable
private fun NoteDetail(note: BotNote, vm: BotLinkViewModel) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { vm.select(null) }) { Text("Back") }
        NoteCard(note, null)
        // The transcript view appears only for a summary note with non-blank html. The update
        // block can run again on recomposition, which reloads the page with no base URL.
        if (note.kind == NoteKind.SUMMARY && !note.html.isNullOrBlank()) {
            AndroidView({ WebView(it) }, Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 420.dp)) {
                it.loadDataWithBaseURL(null, transcriptHtml(pendingTitle(note), note.html), "text/html", "utf-8", null)
            }
            TextButton(onClick = { vm.openAiRoom(note.text) }) { Text("Reply in the room") }
        }
        // Approve and Deny appear only for incoming notes that are pending or held.
        if (note.direction == BotNote.Direction.IN && (note.status == NoteStatus.PENDING || note.status == NoteStatus.HELD)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.approve(note.id, true) }) { Text("Approve") }
                Button(onClick = { vm.approve(note.id, false) }) { Text("Deny") }
            }
        }
        val sep7 = note.sep7
        // The wallet button needs a SEP-7 request, no signed XDR yet and an approved status; once
        // signedXdr is set, the button disappears.
        if (!sep7.isNullOrBlank() && note.signedXdr.isNullOrBlank() && note.status == NoteStatus.APPROVED) {
            Button(onClick = { vm.signInWallet(context, sep7) }) { Text("Sign in wallet") }
        }
    }
}
