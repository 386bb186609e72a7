/*
 * Possible results of SmsAutomationGuard.inspect for one forward attempt.
 */
package com.alremex.smsforwarder.sms

internal enum class SmsAutomationDecision {
    ALLOW,
    RECIPROCAL,
    REPEAT,
    PAUSED
}
