/*
 * Pairs a date in seconds with a provider id; equality compares both.
 */
package com.alremex.smsforwarder.sms

data class MmsProviderCursor(
    val dateSeconds: Long,
    val providerId: Long,
)
