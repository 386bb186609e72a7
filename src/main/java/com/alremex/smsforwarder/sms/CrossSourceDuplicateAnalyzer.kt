/*
 * Flags an incoming MMS or RCS message as a possible duplicate when an earlier MMS or RCS history
 * entry from a different source has the same sender and overlapping subject-and-body text. assess
 * checks the message type first, then scans history in order and reports the first entry that
 * passes every check. The result is only a label and changes no state.
 */
package com.alremex.smsforwarder.sms

import com.alremex.smsforwarder.backup.HistoryMessage

/**
 * Conservative same-content detector for MMS/RCS messages that may arrive
 * through more than one source. It never performs finalization or cleanup.
 */
object CrossSourceDuplicateAnalyzer {
    /**
     * UNCONFIRMED_CANDIDATE marks a likely match only; NONE covers both non-MMS/RCS input and
     * finding no match.
     */
    enum class Decision { NONE, UNCONFIRMED_CANDIDATE }

    data class Assessment(
        val decision: Decision,
        val historySource: MessageSource? = null,
        val candidateSource: MessageSource? = null,
        val senderMatch: Boolean = false,
        val contentOverlap: Boolean = false,
    )

    fun assess(
        message: Message,
        history: List<HistoryMessage>,
    ): Assessment {
        val candidateSource = message.source
        if (!message.isMmsOrRcs()) return Assessment(Decision.NONE)
        /**
         * Because of the source check, two entries from the same source never count as duplicates
         * of each other, whatever their text.
         */
        val match = history.firstOrNull { previous ->
            previous.isMmsOrRcs() &&
                previous.source != candidateSource &&
                senderMatches(message.sender, previous.sender) &&
                contentOverlaps(message, previous)
        } ?: return Assessment(Decision.NONE)
        return Assessment(
            decision = Decision.UNCONFIRMED_CANDIDATE,
            historySource = match.source,
            candidateSource = candidateSource,
            senderMatch = senderMatches(message.sender, match.sender),
            contentOverlap = contentOverlaps(message, match),
        )
    }

    private fun Message.isMmsOrRcs(): Boolean =
        messageType == MessageType.MMS || messageType == MessageType.RCS

    private fun HistoryMessage.isMmsOrRcs(): Boolean =
        messageType == MessageType.MMS || messageType == MessageType.RCS

    /**
     * Trim and case are ignored, so " +100 " matches "+100"; a blank sender never matches.
     */
    private fun senderMatches(left: String, right: String): Boolean =
        left.trim().equals(right.trim(), ignoreCase = true) && left.isNotBlank()

    private fun contentOverlaps(message: Message, previous: HistoryMessage): Boolean {
        val currentText = message.bodyForComparison()
        val previousText = previous.bodyForComparison()
        if (currentText.isBlank() || previousText.isBlank()) return false
        // Containment in either direction counts. For example, subject "Photo" with empty text
        // overlaps subject "Photo" with text "See you", because "Photo" is contained in
        // "Photo\nSee you". Blank text on either side never overlaps.
        return currentText == previousText ||
            currentText.contains(previousText) ||
            previousText.contains(currentText)
    }

    private fun Message.bodyForComparison(): String =
        listOfNotNull(subject?.takeIf { it.isNotBlank() }, text.takeIf { it.isNotBlank() })
            .joinToString("\n")
            .trim()

    private fun HistoryMessage.bodyForComparison(): String =
        listOfNotNull(subject?.takeIf { it.isNotBlank() }, body.takeIf { it.isNotBlank() })
            .joinToString("\n")
            .trim()
}
