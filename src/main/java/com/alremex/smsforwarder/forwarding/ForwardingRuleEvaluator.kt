/*
 * Decides whether an incoming message satisfies forwarding rules and turns the rules it satisfies
 * into deduplicated delivery actions. matchBreakdown does the core work: it checks that the rule
 * is active, then message type and source, then sender and keyword conditions. matches, matchesAny
 * and matchedRules are built on it, and matchedActions feeds matchedDestinations, which in turn
 * feeds matchedRecipientDeviceIds. diagnosticSummary runs the same breakdown over a whole rule set
 * and condenses the results into flags and counts, and its failureStage names the first stage that
 * no rule got past. Nothing is stored between calls, so each result is recomputed from the
 * arguments.
 */
package com.alremex.smsforwarder.forwarding

import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.sms.Message

object ForwardingRuleEvaluator {
    /**
     * True only when the full breakdown reports ruleMatched, so every stage has to pass.
     */
    fun matches(
        message: Message,
        rule: ForwardingRule,
    ): Boolean = matchBreakdown(message, rule).ruleMatched

    internal fun matchBreakdown(
        message: Message,
        rule: ForwardingRule,
    ): MatchBreakdown {
        // A disabled rule, or one listing no message types, returns with every flag false,
        // including the evaluated flags, so diagnostics treat it as never examined.
        if (!rule.enabled || rule.messageTypes.isEmpty()) {
            return MatchBreakdown(
                typeMatched = false,
                sourceMatched = false,
                gateMatched = false,
                senderMatched = false,
                keywordMatched = false,
                ruleMatched = false,
                typeEvaluated = false,
                sourceEvaluated = false,
                senderEvaluated = false,
                keywordEvaluated = false,
            )
        }
        // Rule and message use separate enum types, so they are compared by name.
        val typeMatched = rule.messageTypes.any { it.name == message.messageType.name }
        // An empty source list means the rule does not restrict sources.
        val sourceMatched = rule.sources.isEmpty() || message.source in rule.sources
        // If type or source fails, the sender and keyword checks are skipped and reported as not
        // evaluated.
        if (!typeMatched || !sourceMatched) {
            return MatchBreakdown(
                typeMatched = typeMatched,
                sourceMatched = sourceMatched,
                gateMatched = false,
                senderMatched = false,
                keywordMatched = false,
                ruleMatched = false,
                typeEvaluated = true,
                sourceEvaluated = true,
                senderEvaluated = false,
                keywordEvaluated = false,
            )
        }

        // An empty sender list passes. In ANY mode one sender entry must match, and in any other
        // mode every entry must match. Each entry is tested against the primary sender and all
        // alternates.
        val senderMatched =
            rule.senders.isEmpty() ||
                if (rule.senderMatch == FilterMatchMode.ANY) {
                    rule.senders.any { senderMatches(it, message) }
                } else {
                    rule.senders.all { senderMatches(it, message) }
                }
        val keywordMatched =
            when {
                // Keyword groups take precedence over the flat keyword list. Every group must be
                // non-empty and contain a trimmed keyword found case-insensitively in the text.
                // For example, groups [["code","otp"],["bank"]] match "Your Bank OTP" because
                // "otp" and "bank" both occur.
                rule.keywordGroups.isNotEmpty() ->
                    rule.keywordGroups.all { group ->
                        group.isNotEmpty() &&
                            group.any { keyword -> message.text.lowercase().contains(keyword.trim().lowercase()) }
                    }
                rule.keywords.isEmpty() -> true
                // Any keywordMatch other than ANY requires all keywords to occur.
                rule.keywordMatch != FilterMatchMode.ANY ->
                    rule.keywords.all { keyword ->
                        message.text.lowercase().contains(keyword.trim().lowercase())
                    }
                else ->
                    rule.keywords.any { keyword ->
                        message.text.lowercase().contains(keyword.trim().lowercase())
                    }
            }

        // With keyword groups, sender and keyword results are always combined with AND, and
        // conditionMode is ignored.
        if (rule.keywordGroups.isNotEmpty()) {
            return MatchBreakdown(
                typeMatched = true,
                sourceMatched = true,
                gateMatched = true,
                senderMatched = senderMatched,
                keywordMatched = keywordMatched,
                ruleMatched = senderMatched && keywordMatched,
                typeEvaluated = true,
                sourceEvaluated = true,
                senderEvaluated = true,
                keywordEvaluated = true,
            )
        }

        // Only conditions the rule actually configures are collected, so an unset list does not
        // take part in ANY or ALL. If a rule has senders but no keywords, the list is
        // [senderMatched], and that value alone decides the result.
        val conditionChecks =
            buildList {
                if (rule.senders.isNotEmpty()) add(senderMatched)
                if (rule.keywords.isNotEmpty()) add(keywordMatched)
            }
        val conditionMatched =
            when {
                // With neither senders nor keywords, the rule matches on type and source alone.
                conditionChecks.isEmpty() -> true
                // In ANY mode one passing condition is enough. For example, a sender that fails
                // plus a keyword that matches still matches the rule.
                rule.conditionMode == ForwardingConditionMode.ANY -> conditionChecks.any { it }
                else -> conditionChecks.all { it }
            }

        return MatchBreakdown(
            typeMatched = true,
            sourceMatched = true,
            gateMatched = true,
            senderMatched = senderMatched,
            keywordMatched = keywordMatched,
            ruleMatched = conditionMatched,
            typeEvaluated = true,
            sourceEvaluated = true,
            senderEvaluated = true,
            keywordEvaluated = true,
        )
    }

    internal fun diagnosticSummary(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): DiagnosticSummary {
        // Each rule is evaluated once, and the rule stays paired with its breakdown so source
        // restrictions can be read later.
        val ruleList = rules.toList()
        val breakdownPairs = ruleList.map { rule -> rule to matchBreakdown(message, rule) }
        val breakdowns = breakdownPairs.map { it.second }
        val typeEvaluated = breakdowns.filter { it.typeEvaluated }
        // Source statistics use only rules that reached type evaluation and restrict sources. When
        // there are none, sourceMatched is true whenever any rule reached type evaluation.
        val sourceEvaluated =
            breakdownPairs
                .filter { (rule, breakdown) -> breakdown.typeEvaluated && rule.sources.isNotEmpty() }
                .map { it.second }
        // Sender and keyword flags look only at rules that passed the type and source gate.
        // rcsTypeAllowedRuleCount and typeMatchedRuleCount are computed the same way, and
        // sourceEvaluated mirrors typeEvaluated.
        return DiagnosticSummary(
            typeMatched = typeEvaluated.any { it.typeMatched },
            sourceMatched = if (sourceEvaluated.isEmpty()) typeEvaluated.isNotEmpty() else sourceEvaluated.any { it.sourceMatched },
            senderMatched = breakdowns.filter { it.gateMatched }.any { it.senderMatched },
            keywordMatched = breakdowns.filter { it.gateMatched }.any { it.keywordMatched },
            ruleMatched = breakdowns.any { it.ruleMatched },
            activeRuleCount = ruleList.count { it.enabled && it.messageTypes.isNotEmpty() },
            rcsTypeAllowedRuleCount = typeEvaluated.count { it.typeMatched },
            typeMatchedRuleCount = typeEvaluated.count { it.typeMatched },
            finalMatchedRuleCount = breakdowns.count { it.ruleMatched },
            gateMatched = breakdowns.any { it.gateMatched },
            sourceRestricted = sourceEvaluated.isNotEmpty(),
            typeEvaluated = typeEvaluated.isNotEmpty(),
            sourceEvaluated = typeEvaluated.isNotEmpty(),
            senderEvaluated = breakdowns.filter { it.gateMatched }.any { it.senderEvaluated },
            keywordEvaluated = breakdowns.filter { it.gateMatched }.any { it.keywordEvaluated },
        )
    }

    /**
     * One hit among the primary sender and its alternates is enough.
     */
    private fun senderMatches(condition: String, message: Message): Boolean =
        (listOf(message.sender) + message.senderAlternates).any { senderMatches(condition, it) }

    /**
     * When ForwardingPhoneNumber.normalize gives a non-null value for both sides, the normalized
     * numbers are compared by containment, so a shorter number matches a longer one that contains
     * it. Otherwise the trimmed texts are compared as case-insensitive substrings.
     */
    private fun senderMatches(condition: String, actual: String): Boolean {
        val expected = condition.trim()
        val actualSender = actual.trim()
        val expectedNumber = ForwardingPhoneNumber.normalize(expected)
        val actualNumber = ForwardingPhoneNumber.normalize(actualSender)
        if (expectedNumber != null && actualNumber != null) {
            return actualNumber.contains(expectedNumber)
        }
        return actualSender.lowercase().contains(expected.lowercase())
    }

    /**
     * Each matched flag has an evaluated flag beside it, so a failed check can be told apart from
     * a skipped stage. gateMatched is true only once type and source have both passed.
     */
    internal data class MatchBreakdown(
        val typeMatched: Boolean,
        val sourceMatched: Boolean,
        val gateMatched: Boolean,
        val senderMatched: Boolean,
        val keywordMatched: Boolean,
        val ruleMatched: Boolean,
        val typeEvaluated: Boolean,
        val sourceEvaluated: Boolean,
        val senderEvaluated: Boolean,
        val keywordEvaluated: Boolean,
    )

    internal data class DiagnosticSummary(
        val typeMatched: Boolean,
        val sourceMatched: Boolean,
        val senderMatched: Boolean,
        val keywordMatched: Boolean,
        val ruleMatched: Boolean,
        val activeRuleCount: Int,
        val rcsTypeAllowedRuleCount: Int,
        val typeMatchedRuleCount: Int,
        val finalMatchedRuleCount: Int,
        internal val gateMatched: Boolean,
        internal val sourceRestricted: Boolean,
        internal val typeEvaluated: Boolean,
        internal val sourceEvaluated: Boolean,
        internal val senderEvaluated: Boolean,
        internal val keywordEvaluated: Boolean,
    ) {
        /**
         * Stages are checked in pipeline order and the first failing one is reported. For example,
         * a type match with no source restriction and a failing sender gives "SENDER". If sender
         * and keyword each passed on some rule but no rule matched as a whole, the result falls
         * through to "RULE".
         */
        val failureStage: String
            get() = when {
                ruleMatched -> "NONE"
                // "RULE" is also reported when no rule was active, since none reached type
                // evaluation.
                !typeEvaluated -> "RULE"
                !typeMatched -> "TYPE"
                sourceRestricted && !sourceMatched -> "SOURCE"
                !(senderEvaluated && senderMatched) -> "SENDER"
                !(keywordEvaluated && keywordMatched) -> "KEYWORD"
                else -> "RULE"
            }
    }

    /**
     * Stops at the first matching rule.
     */
    fun matchesAny(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): Boolean = rules.any { matches(message, it) }

    /**
     * Matching rules keep their input order.
     */
    fun matchedRules(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): List<ForwardingRule> = rules.filter { matches(message, it) }

    data class MatchedAction(
        val ruleId: String,
        val destination: ForwardingDestination,
        val template: ForwardingTemplate,
    )

    /**
     * Keeps only push-device destinations and returns their values as a set.
     */
    fun matchedRecipientDeviceIds(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): Set<String> = matchedDestinations(message, rules)
        .filter { it.type == ForwardingDestinationType.PUSH_DEVICE }
        .map { it.value }
        .toSet()

    fun matchedDestinations(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): Set<ForwardingDestination> = matchedActions(message, rules)
        .map { it.destination }
        .toSet()

    /**
     * Each matched rule is validated if possible. If validate throws, the raw rule is used as it
     * is.
     */
    fun matchedActions(
        message: Message,
        rules: Iterable<ForwardingRule>,
    ): List<MatchedAction> = matchedRules(message, rules).flatMap { rawRule ->
        val rule = runCatching { rawRule.validate() }.getOrDefault(rawRule)
        // A rule with no destinations falls back to its recipientDeviceIds, each treated as a
        // push-device destination.
        val destinations = rule.destinations.ifEmpty {
            rule.recipientDeviceIds.map {
                ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, it)
            }
        }
        destinations.map { destination ->
            MatchedAction(
                ruleId = rule.id,
                destination = destination,
                template = rule.template,
            )
        }
    }.mapNotNull { action ->
        when (action.destination.type) {
            // Push-device values are trimmed so that values differing only in whitespace collapse
            // in the distinctBy below.
            ForwardingDestinationType.PUSH_DEVICE -> action.copy(
                destination = action.destination.copy(value = action.destination.value.trim()),
            )
            ForwardingDestinationType.SMS_PHONE -> {
                // SMS destinations whose number does not normalize are dropped. The normalized
                // form is kept so duplicates collapse. distinctBy keeps the first action for each
                // destination, so the earlier rule's template wins.
                val value = ForwardingPhoneNumber.normalize(action.destination.value) ?: return@mapNotNull null
                action.copy(destination = action.destination.copy(value = value))
            }
        }
    }.distinctBy { it.destination.type to it.destination.value }
}
