/*
 * Builds the byte strings that message encryption uses as associated data. v1 is a fixed UTF-8
 * prefix joined directly to the recipient ID. v2 writes a domain tag, the version, three canonical
 * UUIDs and the timestamp, each as a length-prefixed field, so different inputs cannot run
 * together into the same bytes.
 */
package com.alremex.smsforwarder.crypto

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

object MessageEnvelopeContext {
    private const val V2_DOMAIN = "alremex:sms-push:message:v2"
    private val UUID_PATTERN = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    )

    fun v1(recipientDeviceId: String): ByteArray =
        "alremex:sms-push:message:v1:$recipientDeviceId".toByteArray(Charsets.UTF_8)

    fun v2(
        protocolVersion: Int,
        messageId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        createdAtMillis: Long,
    ): ByteArray {
        require(protocolVersion == 2) { "Unsupported message context version" }
        require(createdAtMillis >= 0) { "Message timestamp must be non-negative" }
        val canonicalMessageId = canonicalUuid(messageId)
        val canonicalSenderId = canonicalUuid(senderDeviceId)
        val canonicalRecipientId = canonicalUuid(recipientDeviceId)

        val output = ByteArrayOutputStream()
        output.field(V2_DOMAIN.toByteArray(Charsets.UTF_8))
        output.field(ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(protocolVersion).array())
        output.field(canonicalMessageId.toByteArray(Charsets.UTF_8))
        output.field(canonicalSenderId.toByteArray(Charsets.UTF_8))
        output.field(canonicalRecipientId.toByteArray(Charsets.UTF_8))
        output.field(ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putLong(createdAtMillis).array())
        return output.toByteArray()
    }

    /**
     * Each field is written as a 4-byte big-endian length followed by its bytes; for example, a
     * 36-character UUID gives 00 00 00 24 and then 36 bytes.
     */
    private fun ByteArrayOutputStream.field(bytes: ByteArray) {
        write(ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(bytes.size).array())
        write(bytes)
    }

    private fun canonicalUuid(value: String): String {
        require(value == value.lowercase(Locale.ROOT) && UUID_PATTERN.matches(value)) {
            "Invalid canonical UUID"
        }
        // The second check requires that parsing the value with java.util.UUID and printing it
        // again gives back the identical string, so each ID has only one accepted spelling.
        require(UUID.fromString(value).toString() == value) { "Invalid canonical UUID" }
        return value
    }
}
