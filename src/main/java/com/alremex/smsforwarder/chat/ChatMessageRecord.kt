/*
 * Holds one chat message's ids, text, creation time and status; read and deleted default to false.
 */
package com.alremex.smsforwarder.chat

data class ChatMessageRecord(
    val messageId: String,
    val conversationId: String,
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val text: String,
    val createdAt: Long,
    val status: String,
    val read: Boolean = false,
    val deleted: Boolean = false
)
