/*
 * Maps a list index to the content type that the given function reports for that inbox note.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.protocol.BotNote

class InboxPaneContentType(
    private val items: List<BotNote>,
    private val contentType: (BotNote) -> String?,
) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
