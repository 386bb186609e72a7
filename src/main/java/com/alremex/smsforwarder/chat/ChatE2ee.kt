/*
 * Turns a JSON chat payload into a version-2 encrypted envelope and back through
 * MessageIdentityCrypto. encryptFor passes the message id, both device ids and the timestamp to
 * encryptV2 along with the UTF-8 bytes, then Base64-encodes the ciphertext. decrypt feeds the same
 * envelope fields to decryptV2.
 */
package com.alremex.smsforwarder.chat

import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.crypto.MessageIdentityCrypto
import java.util.Base64
import org.json.JSONObject

class ChatE2ee(private val identity: MessageIdentityCrypto) {
    /**
     * The defaults read "messageId" and "createdAt" from the payload, so a payload missing either
     * key throws JSONException unless the argument is passed.
     */
    fun encryptFor(
        recipientDeviceId: String,
        publicKey: String,
        payload: JSONObject,
        messageId: String = payload.getString("messageId"),
        createdAtMillis: Long = payload.getLong("createdAt")
    ): EncryptedMessageEnvelope {
        val plaintext = payload.toString().toByteArray(Charsets.UTF_8)
        // Each intermediate byte array is zeroed in a finally block, so it is wiped even when
        // encryption or decryption throws.
        val ciphertext = try {
            identity.encryptV2(
                recipientDeviceId, publicKey, messageId, identity.deviceId,
                createdAtMillis, plaintext
            )
        } finally { plaintext.fill(0) }
        return try {
            EncryptedMessageEnvelope(
                2, messageId, identity.deviceId, recipientDeviceId,
                Base64.getEncoder().encodeToString(ciphertext), createdAtMillis
            )
        } finally { ciphertext.fill(0) }
    }

    fun decrypt(envelope: EncryptedMessageEnvelope): JSONObject {
        // Envelopes of any other protocol version fail here with IllegalArgumentException before
        // any decoding.
        require(envelope.protocolVersion == 2)
        val encrypted = Base64.getDecoder().decode(envelope.ciphertext)
        val plaintext = try {
            identity.decryptV2(
                envelope.messageId, envelope.senderDeviceId, envelope.recipientDeviceId,
                envelope.createdAtMillis, encrypted
            )
        } finally { encrypted.fill(0) }
        return try { JSONObject(String(plaintext, Charsets.UTF_8)) }
        finally { plaintext.fill(0) }
    }
}
