/*
 * Defines the device-identity operations that SmsE2ee calls. The v1 methods must be implemented,
 * while the v2 defaults throw IllegalStateException, so an implementation supports version 2 only
 * if it overrides both of them.
 */
package com.alremex.smsforwarder.crypto

interface MessageIdentityCrypto {
    /**
     * SmsE2ee writes this as the sender ID in every envelope it creates.
     */
    val deviceId: String
    fun decrypt(recipientDeviceId: String, ciphertext: ByteArray): ByteArray
    fun encryptFor(
        recipientDeviceId: String,
        publicKey: String,
        plaintext: ByteArray,
    ): ByteArray

    fun decryptV2(
        messageId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        createdAtMillis: Long,
        ciphertext: ByteArray,
    ): ByteArray {
        throw IllegalStateException("Version 2 message decryption is unavailable")
    }

    fun encryptV2(
        recipientDeviceId: String,
        publicKey: String,
        messageId: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        plaintext: ByteArray,
    ): ByteArray {
        throw IllegalStateException("Version 2 message encryption is unavailable")
    }
}
