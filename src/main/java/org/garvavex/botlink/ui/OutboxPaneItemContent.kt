/*
 * Composes one outbox row by drawing the note at the index as a NoteCard, passing null where the
 * inbox passes its open callback.
 */
package org.garvavex.botlink.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.garvavex.botlink.protocol.BotNote

class OutboxPaneItemContent(
    private val items: List<BotNote>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        NoteCard(items[index], null)
    }
}
