/*
 * Adapts a per-note key function into a lookup by index into the inbox note list.
 */
package org.garvavex.botlink.ui

import org.garvavex.botlink.protocol.BotNote

class InboxPaneItemKey(
    private val items: List<BotNote>,
    private val key: (BotNote) -> String,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
