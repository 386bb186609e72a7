/*
 * Holds one app's package name and label for the app list.
 */
package com.alremex.smsforwarder.sms

data class NotificationAppCandidate(
    val packageName: String,
    val label: String
)
