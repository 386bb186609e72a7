/*
 * Holds one manual_resends row as plain values, read back by the store.
 */
package com.alremex.smsforwarder.backup

data class ManualResendRecord(
    val sourceMessageId: String,
    val messageId: String,
    val recipientDeviceId: String,
    val createdAtMillis: Long,
    val status: String,
)
