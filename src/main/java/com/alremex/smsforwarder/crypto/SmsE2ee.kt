/*
 * Turns an IncomingSms into an encrypted envelope and back, using the injected
 * MessageIdentityCrypto. Encryption serializes sender, body and timestamp as UTF-8 JSON, picks the
 * v1 or v2 call from the protocol version, and Base64-encodes the result. Decryption reverses
 * those steps, taking every context value from the envelope's own fields. Intermediate byte arrays
 * are zeroed in finally blocks, even when a call throws.
 */
package com.alremex.smsforwarder.crypto

import com.alremex.smsforwarder.sms.IncomingSms
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class SmsE2ee(
    private val identityStore: MessageIdentityCrypto,
) {
    /**
     * Encrypts the SMS as JSON for the given recipient device and wraps the
     * result in an envelope.
     */
    fun encryptFor(
        recipientDeviceId: String,
        recipientPublicKey: String,
        sms: IncomingSms,
        messageId: String = UUID.randomUUID().toString(),
        createdAtMillis: Long = System.currentTimeMillis(),
        protocolVersion: Int = 1,
    ): EncryptedMessageEnvelope {
        require(protocolVersion == 1 || protocolVersion == 2) {
            "Unsupported encrypted message version"
        }
        val plaintext = JSONObject()
            .put("sender", sms.sender)
            .put("body", sms.body)
            .put("timestampMillis", sms.timestampMillis)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val ciphertext = try {
            // With version 1, messageId and createdAtMillis are only stored in the envelope and
            // are not bound into the ciphertext.
            if (protocolVersion == 1) {
                identityStore.encryptFor(recipientDeviceId, recipientPublicKey, plaintext)
            } else {
                // The sender ID passed here must match the one stored in the envelope below,
                // because decryptV2 rebuilds the context from the envelope's fields.
                identityStore.encryptV2(
                    recipientDeviceId = recipientDeviceId,
                    publicKey = recipientPublicKey,
                    messageId = messageId,
                    senderDeviceId = identityStore.deviceId,
                    createdAtMillis = createdAtMillis,
                    plaintext = plaintext,
                )
            }
        } finally {
            plaintext.fill(0)
        }
        return try {
            EncryptedMessageEnvelope(
            protocolVersion = protocolVersion,
            messageId = messageId,
            senderDeviceId = identityStore.deviceId,
            recipientDeviceId = recipientDeviceId,
            ciphertext = Base64.getEncoder().encodeToString(ciphertext),
            createdAtMillis = createdAtMillis,
            )
        } finally {
            // The array is cleared only after encoding, because the Base64 string holds its own
            // copy of the data.
            ciphertext.fill(0)
        }
    }

    fun decrypt(envelope: EncryptedMessageEnvelope): IncomingSms {
        require(envelope.protocolVersion == 1 || envelope.protocolVersion == 2) {
            "Unsupported encrypted message version"
        }
        // Invalid Base64 makes the decoder throw IllegalArgumentException before any decryption is
        // attempted.
        val ciphertext = Base64.getDecoder().decode(envelope.ciphertext)
        val plaintext = try {
            if (envelope.protocolVersion == 1) {
                identityStore.decrypt(envelope.recipientDeviceId, ciphertext)
            } else {
                identityStore.decryptV2(
                    messageId = envelope.messageId,
                    senderDeviceId = envelope.senderDeviceId,
                    recipientDeviceId = envelope.recipientDeviceId,
                    createdAtMillis = envelope.createdAtMillis,
                    ciphertext = ciphertext,
                )
            }
        } finally {
            ciphertext.fill(0)
        }
        return try {
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            // If any of these keys is missing from the decrypted JSON, the getters throw
            // JSONException; the plaintext is still zeroed by the finally block.
            IncomingSms(json.getString("sender"), json.getString("body"), json.getLong("timestampMillis"))
        } finally {
            plaintext.fill(0)
        }
    }
}
