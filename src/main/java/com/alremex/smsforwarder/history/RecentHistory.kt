/*
 * Shows the three most recent history messages and tracks which of them are expanded. items sorts
 * by receivedAt, then timestampMillis, newest first, with messageId ascending as the tiebreak,
 * records the shown ids and drops expanded state for hidden ones. toggle only accepts ids from the
 * last items call.
 */
package com.alremex.smsforwarder.history

import com.alremex.smsforwarder.backup.HistoryMessage

class RecentHistory {
    private val expandedIds = mutableSetOf<String>()
    private var visibleIds: Set<String> = emptySet()

    fun items(history: List<HistoryMessage>): List<HistoryMessage> {
        val visible = history
            .sortedWith(
                compareByDescending<HistoryMessage> { it.receivedAt }
                    .thenByDescending { it.timestampMillis }
                    .thenBy { it.messageId },
            )
            .take(3)
        visibleIds = visible.map { it.messageId }.toSet()
        // Drop expanded state for messages that are no longer shown.
        expandedIds.retainAll(visibleIds)
        return visible
    }

    fun isExpanded(messageId: String): Boolean = messageId in expandedIds

    fun toggle(messageId: String): Boolean {
        if (messageId !in visibleIds) return false
        // add returns false when the id is already expanded, so a second toggle collapses it.
        if (!expandedIds.add(messageId)) {
            expandedIds.remove(messageId)
        }
        return isExpanded(messageId)
    }
}
