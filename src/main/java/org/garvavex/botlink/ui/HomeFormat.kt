/*
 * Turns note lists and link status into the labels, filtered lists and HTML page the home screen
 * shows. Apart from agoLabel's default clock, each result depends only on the arguments. The note
 * filters select by direction, kind and status, and relayCaption builds Relay values from
 * LinkStatus before formatting them.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.net.LinkStatus
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteKind
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.protocol.Relay

/**
 * Incoming notes still waiting on the user are those PENDING or HELD, of any kind, summaries
 * included.
 */
internal fun pendingNotes(notes: List<BotNote>): List<BotNote> =
    notes.filter { it.direction == BotNote.Direction.IN && (it.status == NoteStatus.PENDING || it.status == NoteStatus.HELD) }

/**
 * Takes the first non-blank line of the trimmed text, so a blank text falls back to the sender.
 */
internal fun pendingTitle(note: BotNote): String =
    note.text.trim().lineSequence().firstOrNull { it.isNotBlank() }?.takeIf { it.isNotEmpty() } ?: note.from

/**
 * A PENDING note without wantsAction, and any other status, shows the sender instead.
 */
internal fun pendingDetail(note: BotNote): String =
    when (note.status) {
        NoteStatus.HELD -> "Held · Allow is off"
        NoteStatus.PENDING -> if (note.wantsAction) "Needs your approve" else note.from
        else -> note.from
    }

internal fun agoLabel(createdAt: Long, now: Long = System.currentTimeMillis()): String {
    // Whole minutes, clamped at zero so a future timestamp reads "now"; integer division floors
    // each unit, e.g. 90 min gives "1h" and 3000 min gives "2d".
    val min = ((now - createdAt).coerceAtLeast(0)) / 60_000
    return when {
        min < 1 -> "now"
        min < 60 -> "${min}m"
        min < 1440 -> "${min / 60}h"
        else -> "${min / 1440}d"
    }
}

internal fun pipeLine(link: LinkStatus): String =
    when {
        // Ready when a LAN peer or the relay is up, or the LAN side reports listening.
        link.lanPeer || link.relayUp || link.lanDetail.startsWith("Listening") -> "Pipe ready"
        else -> "Pipe idle"
    }

internal fun approvalEntries(notes: List<BotNote>): List<BotNote> =
    // Incoming non-summary notes that are pending, held or approved.
    notes.filter {
        // Unlike pendingNotes, this keeps APPROVED notes and drops summaries.
        it.direction == BotNote.Direction.IN &&
            it.kind != NoteKind.SUMMARY &&
            (it.status == NoteStatus.PENDING || it.status == NoteStatus.HELD || it.status == NoteStatus.APPROVED)
    }

/** Show the approvals stack when there is any approval entry. */
internal fun showApprovals(notes: List<BotNote>): Boolean =
    approvalEntries(notes).isNotEmpty()

/**
 * Needs both non-blank text and HTML; newest first.
 */
internal fun roomBlurbs(notes: List<BotNote>): List<BotNote> =
    notes.filter { it.kind == NoteKind.SUMMARY && it.text.isNotBlank() && !it.html.isNullOrBlank() }
        .sortedByDescending { it.createdAt }

internal fun settingsLabel(pending: Int): String =
    if (pending > 0) "Settings · $pending waiting" else "Settings"

/** Plan + usage on one line for the relay caption. */
internal fun relayCaption(link: LinkStatus): String {
    val allowance = Relay.Allowance(link.planTier.ifBlank { "free" }, link.planLimit, link.planEnforced)
    // With neither relay tier nor limit there is no meter; otherwise a blank relay tier falls back
    // to the plan's.
    val meter = if (link.relayTier.isBlank() && link.relayLimit == 0L) null
    else Relay.Meter(true, tier = link.relayTier.ifBlank { allowance.tier },
        used = link.relayUsed, limit = link.relayLimit, enforced = link.relayEnforced)
    return "${Relay.planLine(allowance)} · ${Relay.usageLine(meter, allowance)}"
}

/** Wrap an HTML fragment in a styled page with an escaped title; full documents pass through unchanged. */
internal fun transcriptHtml(title: String, body: String): String {
    if (body.contains("<html", ignoreCase = true)) return body
    // Ampersands are replaced first so the entities made next are not escaped again; only the
    // title is escaped, and the body goes in as given.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<style>body{margin:0;background:#0B1020;color:#E8EEF9;font:16px/1.45 sans-serif;padding:20px}" +
        "h1{font-size:18px}a{color:#5EEAD4}</style></head><body>" +
        "<h1>${esc(title)}</h1>$body</body></html>"
}
