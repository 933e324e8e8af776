/*
 * Lists the note kinds and maps each to and from its lowercase wire name.
 */
package org.garvavex.botlink.protocol

/**
 * The six botlink note kinds. Wire names are the lowercase enum names; an unknown or missing
 * kind parses as INFO.
 */
enum class NoteKind {
    ASK, INFO, ACT, DECISION, NOTE, SUMMARY;

    fun wire(): String = name.lowercase()

    companion object {
        // Matching ignores case and accepts null; "info" has no branch and lands in else, so every
        // kind's wire() parses back to itself.
        fun parse(raw: String?): NoteKind = when (raw?.lowercase()) {
            "ask" -> ASK
            "act" -> ACT
            "decision" -> DECISION
            "note" -> NOTE
            "summary" -> SUMMARY
            else -> INFO
        }
    }
}
