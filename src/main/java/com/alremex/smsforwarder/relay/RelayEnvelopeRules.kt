/*
 * Checks an encrypted relay envelope before it is sent or accepted, returning normally or throwing
 * IllegalArgumentException from the first failed check. The order is: protocol version, ID format,
 * local device match, ciphertext size and Base64, time window, then version 2 context
 * construction.
 */
package com.alremex.smsforwarder.relay

import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.crypto.MessageEnvelopeContext
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID

object RelayEnvelopeRules {
    const val MESSAGE_TTL_MILLIS: Long = 5 * 60 * 1000L
    private const val MAX_CIPHERTEXT_CHARS = 88 * 1024

    @Throws(IOException::class)
    fun validate(
        envelope: EncryptedMessageEnvelope,
        localDeviceId: String,
        nowMillis: Long = System.currentTimeMillis(),
        expectRecipient: Boolean = false
    ) {
        require(envelope.protocolVersion == 1 || envelope.protocolVersion == 2) { "Unsupported relay protocol" }
        // UUID.fromString accepts some non-canonical spellings, while toString gives the lowercase
        // canonical form, so this rejects non-canonical forms but allows upper case.
        require(canonicalUuid(envelope.messageId) == envelope.messageId.lowercase(Locale.ROOT)) { "Invalid message ID" }
        require(canonicalUuid(envelope.senderDeviceId) == envelope.senderDeviceId.lowercase(Locale.ROOT)) { "Invalid sender device ID" }
        require(canonicalUuid(envelope.recipientDeviceId) == envelope.recipientDeviceId.lowercase(Locale.ROOT)) { "Invalid recipient device ID" }
        // When expectRecipient is true, the envelope must be addressed to this device; otherwise
        // this device must be its sender.
        val expectedDeviceId = if (expectRecipient) envelope.recipientDeviceId else envelope.senderDeviceId
        require(expectedDeviceId.equals(localDeviceId, ignoreCase = true)) {
            if (expectRecipient) "Envelope recipient does not match this device" else "Envelope sender does not match this device"
        }
        // Up to 90112 characters, which is at most 67584 decoded bytes.
        require(envelope.ciphertext.length in 1..MAX_CIPHERTEXT_CHARS) { "Invalid ciphertext size" }
        // Invalid Base64 characters make the decoder throw, which counts as false here.
        require(runCatching {
            Base64.getDecoder().decode(envelope.ciphertext).isNotEmpty()
        }.getOrDefault(false)) { "Ciphertext must be non-empty Base64" }
        // With now at 1000000, a createdAt of 700000 passes (exactly 300000 old) but 699999 fails,
        // and anything past 1060000 is too far in the future.
        require(nowMillis - envelope.createdAtMillis <= MESSAGE_TTL_MILLIS &&
            envelope.createdAtMillis <= nowMillis + 60_000L) { "Message is outside the relay time window" }
        // The built context is discarded, so this call matters only for any exception it raises
        // for version 2 envelopes.
        if (envelope.protocolVersion == 2) {
            MessageEnvelopeContext.v2(
                protocolVersion = envelope.protocolVersion,
                messageId = envelope.messageId,
                senderDeviceId = envelope.senderDeviceId,
                recipientDeviceId = envelope.recipientDeviceId,
                createdAtMillis = envelope.createdAtMillis
            )
        }
    }

    /**
     * Any parse error becomes "Invalid UUID", so the specific require messages above only appear
     * for well-formed but non-canonical IDs.
     */
    private fun canonicalUuid(value: String): String = try {
        UUID.fromString(value).toString()
    } catch (e: Throwable) {
        throw IllegalArgumentException("Invalid UUID")
    }
}
