/*
 * Content-type function that returns null for every outbox note.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.protocol.BotNote

object OutboxPaneNoContentType : (BotNote) -> String? {
    override fun invoke(item: BotNote): String? = null
}
