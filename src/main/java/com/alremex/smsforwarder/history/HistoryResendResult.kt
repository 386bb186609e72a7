/*
 * Pairs a resent history message id with its recipient device id.
 */
package com.alremex.smsforwarder.history

data class HistoryResendResult(
    val messageId: String,
    val recipientDeviceId: String
)
