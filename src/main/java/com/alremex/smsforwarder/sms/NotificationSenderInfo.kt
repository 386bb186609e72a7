/*
 * Resolved notification sender: a primary value plus an optional phone address and display name.
 */
package com.alremex.smsforwarder.sms

internal data class NotificationSenderInfo(
    val value: String,
    val address: String?,
    val displayName: String?
)
