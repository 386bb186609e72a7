package com.alremex.smsforwarder.sms

import java.util.UUID

/**
 * One received message as the receivers hand it on: SMS, MMS or an RCS/app notification.
 * The rcs flags are null when the message did not come from a notification.
 */
data class Message(
    val messageId: String = UUID.randomUUID().toString(),
    val messageType: MessageType = MessageType.SMS,
    val sender: String,
    val text: String,
    val timestampMillis: Long,
    val subject: String? = null,
    val source: MessageSource = MessageSource.SMS,
    val sourceAppPackage: String? = null,
    val senderAlternates: List<String> = emptyList(),
    val rcsSenderAddressPresent: Boolean? = null,
    val rcsSenderDisplayNamePresent: Boolean? = null,
    val rcsConversationTitlePresent: Boolean? = null,
)
