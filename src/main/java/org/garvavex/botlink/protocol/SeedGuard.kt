/*
 * Flags a note as a likely recovery phrase when any one test holds: a seed-like declared kind, ACT
 * text naming a secret seed, or a mnemonic-shaped word list.
 */
package org.garvavex.botlink.protocol

/**
 * Detects notes that look like they carry a recovery phrase.
 */
object SeedGuard {
    private val seedKinds = setOf("seed", "mnemonic", "secret", "secret-seed", "recovery")
    private val word = Regex("[a-z]+")

    fun looksLikeSeed(kind: NoteKind, fromKindWire: String?, text: String): Boolean {
        if (fromKindWire != null && seedKinds.contains(fromKindWire.lowercase())) return true
        if (kind == NoteKind.ACT && text.lowercase().contains("secret seed")) return true
        // A mnemonic-sized word count where every word is 3..8 letters long.
        val words = word.findAll(text.lowercase()).map { it.value }.toList()
        // Words are runs of a-z in the lowercased text, so digits and punctuation split them;
        // twelve 5-letter words pass, while 13 words or any 9-letter word fail.
        return listOf(12, 15, 18, 21, 24).contains(words.size) &&
            words.all { it.length in 3..8 }
    }
}
