/*
 * Carries one Base64 ciphertext with the version, IDs and creation time that decryption needs;
 * message ID and time default to fresh values.
 */
package com.alremex.smsforwarder.crypto

import java.util.UUID

data class EncryptedMessageEnvelope(
    val protocolVersion: Int = 1,
    val messageId: String = UUID.randomUUID().toString(),
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val ciphertext: String,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
