/*
 * Turns off every enabled rule that has neither destinations nor recipient device ids, and leaves
 * all other rules and the list order unchanged.
 */
package com.alremex.smsforwarder.forwarding

object ForwardingRuleMigration {
    fun disableRulesWithoutRecipients(rules: List<ForwardingRule>): List<ForwardingRule> =
        rules.map { rule ->
            if (
                rule.destinations.isEmpty() &&
                rule.recipientDeviceIds.isEmpty() &&
                rule.enabled
            ) {
                rule.copy(enabled = false)
            } else {
                rule
            }
        }
}
