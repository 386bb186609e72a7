/*
 * Decides whether an incoming SMS satisfies one filter rule: each non-blank criterion adds a
 * case-insensitive substring check on its trimmed text, and the rule's match mode combines those
 * checks.
 */
package com.alremex.smsforwarder.filter

object FilterEngine {
    fun matches(rule: FilterRule, sender: String, message: String): Boolean {
        if (!rule.enabled) return false
        val checks = mutableListOf<Boolean>()
        if (rule.senderContains.isNotBlank()) {
            checks += sender.contains(rule.senderContains.trim(), ignoreCase = true)
        }
        if (rule.keywordContains.isNotBlank()) {
            checks += message.contains(rule.keywordContains.trim(), ignoreCase = true)
        }
        // A rule whose sender and keyword are both blank never matches, even in ANY mode.
        if (checks.isEmpty()) return false

        return when (rule.matchMode) {
            FilterMatchMode.ALL -> checks.all { it }
            FilterMatchMode.ANY -> checks.any { it }
        }
    }
}
