/*
 * Holds one history entry as plain values, combining the decrypted text fields with the row's
 * metadata columns; the defaults match what a freshly added SMS row gets.
 */
package com.alremex.smsforwarder.backup

import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType

data class HistoryMessage(
    val messageId: String,
    val senderDeviceId: String,
    val receivedAt: Long,
    val timestampMillis: Long,
    val sender: String,
    val body: String,
    val recipientDeviceId: String? = null,
    val deliveryStatus: String = "PENDING",
    val messageType: MessageType = MessageType.SMS,
    val subject: String? = null,
    val source: MessageSource = MessageSource.SMS,
    val sourceAppPackage: String? = null,
)
