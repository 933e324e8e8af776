/*
 * Content-type function that returns null for every inbox note.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.protocol.BotNote

object InboxPaneNoContentType : (BotNote) -> String? {
    override fun invoke(item: BotNote): String? = null
}
