/*
 * Composes one inbox row: it looks up the note at the index and draws a NoteCard whose click
 * passes that note's id to onOpen.
 */
package org.garvavex.botlink.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.garvavex.botlink.protocol.BotNote

class InboxPaneItemContent(
    private val items: List<BotNote>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val note = items[index]
        NoteCard(note) { onOpen(note.id) }
    }
}
