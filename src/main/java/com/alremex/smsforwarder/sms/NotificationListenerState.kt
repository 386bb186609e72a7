/*
 * Snapshot of listener state; connected is null when never recorded.
 */
package com.alremex.smsforwarder.sms

data class NotificationListenerState(
    val connected: Boolean?,
    val lastRcsReceivedAtMillis: Long
)
