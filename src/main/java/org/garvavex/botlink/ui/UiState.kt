/*
 * Holds an immutable snapshot of everything the UI draws, with defaults for a fresh launch. The
 * selection, inbox, outbox and pending count are recomputed from notes on each read rather than
 * stored.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.flipsend.FlipSendPipe
import org.garvavex.botlink.net.LinkStatus
import org.garvavex.botlink.pairing.Pairing
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteStatus

/** Everything the UI renders from. */
data class UiState(
    val flipSendInstalled: Boolean = false,
    val pipeStatus: FlipSendPipe.Status = FlipSendPipe.Status.Missing,
    val pairing: Pairing? = null,
    val actionsArmed: Boolean = false,
    val notes: List<BotNote> = emptyList(),
    val link: LinkStatus = LinkStatus(),
    val selectedId: String? = null,          // id of the selected note
    val draft: String = "",
    val toast: String? = null,
    val tab: Tab = Tab.Inbox,
    val openAiRoomRequests: Long = 0L,
) {
    enum class Tab { Inbox, Outbox, Status }

    /**
     * Null when nothing is selected or the selected id no longer matches any note.
     */
    val selected: BotNote? get() = notes.firstOrNull { it.id == selectedId }
    val inbox: List<BotNote> get() = notes.filter { it.direction == BotNote.Direction.IN }
    val outbox: List<BotNote> get() = notes.filter { it.direction == BotNote.Direction.OUT }
    /**
     * Equals pendingNotes(notes).size. As body properties, these derived values are left out of
     * the generated equals and copy.
     */
    val pending: Int get() = inbox.count { it.status == NoteStatus.PENDING || it.status == NoteStatus.HELD }
}
