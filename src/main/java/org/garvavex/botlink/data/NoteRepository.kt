/*
 * Holds notes in a StateFlow that is seeded from notes.json at construction and rewritten to that
 * file after every change. Every write goes through upsert, which replaces a note by id, re-sorts
 * the list newest first and persists it. decide and acceptIncoming each build an updated copy and
 * hand it to upsert. acceptIncoming chooses the status of an inbound note from the seed check and
 * the actionsArmed flag. inbox, outbox and pendingCount only filter the current snapshot.
 */
package org.garvavex.botlink.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.garvavex.botlink.protocol.BotNote
import org.garvavex.botlink.protocol.NoteKind
import org.garvavex.botlink.protocol.NoteStatus
import org.garvavex.botlink.protocol.SeedGuard

/**
 * File-backed repository for notes. The decrypted feed is persisted locally
 * in notes.json.
 */
class NoteRepository(context: Context) {
    private val file = File(context.filesDir, "notes.json")

    /**
     * load() runs on the constructing thread, so the file is read before any collector sees notes.
     */
    private val _notes = MutableStateFlow(load())
    val notes: StateFlow<List<BotNote>> = _notes.asStateFlow()

    fun inbox(): List<BotNote> = _notes.value.filter { it.direction == BotNote.Direction.IN }
    fun outbox(): List<BotNote> = _notes.value.filter { it.direction == BotNote.Direction.OUT }

    /**
     * Counts inbound notes that still await a decision, including held ones.
     */
    fun pendingCount(): Int = _notes.value.count {
        it.direction == BotNote.Direction.IN &&
            (it.status == NoteStatus.PENDING || it.status == NoteStatus.HELD)
    }

    /**
     * Synchronized so that concurrent read-modify-write cycles on the list and the file write do
     * not interleave.
     */
    @Synchronized fun upsert(note: BotNote) {
        // Dropping any note with the same id first keeps ids unique, and the new copy wins.
        val list = _notes.value.filterNot { it.id == note.id } + note
        _notes.value = list.sortedByDescending { it.createdAt }
        persist()
    }

    @Synchronized fun decide(id: String, approved: Boolean): BotNote? {
        // An unknown id returns null and writes nothing.
        val current = _notes.value.firstOrNull { it.id == id } ?: return null
        val updated = current.copy(
            status = if (approved) NoteStatus.APPROVED else NoteStatus.DENIED,
            decisionAt = System.currentTimeMillis()
        )
        upsert(updated)
        return updated
    }

    /**
     * Seed-guard decision point for an incoming payload. Returns the note as it
     * was stored; seed-shaped payloads are stored with status REJECTED_SEED.
     */
    fun acceptIncoming(rawKind: String, draft: BotNote, actionsArmed: Boolean): BotNote {
        // The first match wins. A seed-shaped payload gets REJECTED_SEED even when actions are
        // armed. Otherwise an action request or an ACT note is HELD while actions are disarmed.
        val status = when {
            SeedGuard.looksLikeSeed(draft.kind, rawKind, draft.text) -> NoteStatus.REJECTED_SEED
            draft.wantsAction && !actionsArmed -> NoteStatus.HELD
            draft.kind == NoteKind.ACT && !actionsArmed -> NoteStatus.HELD
            else -> NoteStatus.PENDING
        }
        // The text is cut to its first 2000 characters, and the direction is forced to IN whatever
        // the draft carried.
        val stored = draft.copy(
            text = draft.text.take(BotNote.MAX_CHARS),
            status = status,
            direction = BotNote.Direction.IN
        )
        upsert(stored)
        return stored
    }

    private fun load(): List<BotNote> {
        if (!file.exists()) return emptyList()
        return try {
            // Every entry is parsed with IN as the direction argument, then sorted newest first as
            // upsert does.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                BotNote.fromPlainJson(arr.getJSONObject(i), BotNote.Direction.IN)
            }.sortedByDescending { it.createdAt }
        } catch (_: Exception) {
            // A corrupt or unreadable file yields an empty list, and the next persist overwrites
            // it.
            emptyList()
        }
    }

    private fun persist() {
        val arr = JSONArray()
        _notes.value.forEach { arr.put(it.toPlainJson()) }
        // The whole list is rewritten on each change, replacing the previous file contents.
        file.writeText(arr.toString())
    }
}
