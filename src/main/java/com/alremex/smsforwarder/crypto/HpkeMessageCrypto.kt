/*
 * Wraps Tink hybrid encryption so that every ciphertext is bound to context bytes built by
 * MessageEnvelopeContext: v1 uses only the recipient device ID, while v2 uses a length-prefixed
 * record of version, message ID, sender, recipient and timestamp. Each call registers the hybrid
 * config before it gets a primitive from the keyset, so callers need no separate setup step.
 * Decryption succeeds only when the caller rebuilds exactly the same context bytes from the same
 * values that were used to encrypt.
 */
package com.alremex.smsforwarder.crypto

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.hybrid.HybridConfig

object HpkeMessageCrypto {
    fun encrypt(
        recipientPublicKey: KeysetHandle,
        recipientDeviceId: String,
        plaintext: ByteArray,
    ): ByteArray {
        // A blank ID is rejected before any work, since it would give a context with nothing that
        // identifies the recipient.
        require(recipientDeviceId.isNotBlank()) { "Recipient device ID is required" }
        HybridConfig.register()
        return recipientPublicKey
            .getPrimitive(RegistryConfiguration.get(), HybridEncrypt::class.java)
            .encrypt(plaintext, MessageEnvelopeContext.v1(recipientDeviceId))
    }

    fun decrypt(
        recipientPrivateKey: KeysetHandle,
        recipientDeviceId: String,
        ciphertext: ByteArray,
    ): ByteArray {
        require(recipientDeviceId.isNotBlank()) { "Recipient device ID is required" }
        HybridConfig.register()
        return recipientPrivateKey
            .getPrimitive(RegistryConfiguration.get(), HybridDecrypt::class.java)
            .decrypt(ciphertext, MessageEnvelopeContext.v1(recipientDeviceId))
    }

    /**
     * The version is fixed to 2 here, and the v2 builder throws IllegalArgumentException for
     * non-canonical UUIDs or a negative timestamp before anything is encrypted.
     */
    fun encryptV2(
        recipientPublicKey: KeysetHandle,
        messageId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        createdAtMillis: Long,
        plaintext: ByteArray,
    ): ByteArray {
        return encryptWithContext(
            recipientPublicKey,
            plaintext,
            MessageEnvelopeContext.v2(
                protocolVersion = 2,
                messageId = messageId,
                senderDeviceId = senderDeviceId,
                recipientDeviceId = recipientDeviceId,
                createdAtMillis = createdAtMillis,
            ),
        )
    }

    fun decryptV2(
        recipientPrivateKey: KeysetHandle,
        messageId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        createdAtMillis: Long,
        ciphertext: ByteArray,
    ): ByteArray {
        return decryptWithContext(
            recipientPrivateKey,
            ciphertext,
            MessageEnvelopeContext.v2(
                protocolVersion = 2,
                messageId = messageId,
                senderDeviceId = senderDeviceId,
                recipientDeviceId = recipientDeviceId,
                createdAtMillis = createdAtMillis,
            ),
        )
    }

    /**
     * Shared by the v2 paths: the supplied context is passed to Tink as associated data, which is
     * authenticated but not encrypted, so decryptWithContext fails unless it gets identical bytes.
     */
    private fun encryptWithContext(
        recipientPublicKey: KeysetHandle,
        plaintext: ByteArray,
        context: ByteArray,
    ): ByteArray {
        HybridConfig.register()
        return recipientPublicKey
            .getPrimitive(RegistryConfiguration.get(), HybridEncrypt::class.java)
            .encrypt(plaintext, context)
    }

    private fun decryptWithContext(
        recipientPrivateKey: KeysetHandle,
        ciphertext: ByteArray,
        context: ByteArray,
    ): ByteArray {
        HybridConfig.register()
        return recipientPrivateKey
            .getPrimitive(RegistryConfiguration.get(), HybridDecrypt::class.java)
            .decrypt(ciphertext, context)
    }
}
