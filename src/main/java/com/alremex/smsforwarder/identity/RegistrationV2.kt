/*
 * Produces the version-2 registration data for a device key: a UUID-shaped device id derived from
 * the key's DER bytes, the exact payload to sign, and a 64-byte r-then-s form of an ECDSA
 * signature. The DER parser's private helpers each return a value plus the number of bytes
 * consumed, and the caller adds that count to a running index.
 */
package com.alremex.smsforwarder.identity

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

object RegistrationV2 {
    const val VERSION = 2
    const val DOMAIN = "alremex:registration:v2"

    /**
     * Hashes a fixed prefix plus the key bytes with SHA-256 and keeps 16 bytes. After masking,
     * byte 6's high nibble is 8 and byte 8's top bits are 10, so the same key always yields the
     * same id.
     */
    fun deriveDeviceId(canonicalSpkiDer: ByteArray): String {
        val digest = sha256("alremex:device-id:v2:".toByteArray(Charsets.UTF_8) + canonicalSpkiDer)
            .copyOfRange(0, 16)
        // Set the UUID version and variant bits before formatting.
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x80).toByte()
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
        val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return hex.substring(0, 8) + "-" +
            hex.substring(8, 12) + "-" +
            hex.substring(12, 16) + "-" +
            hex.substring(16, 20) + "-" +
            hex.substring(20)
    }

    /**
     * Only the SHA-256 of the token enters the payload, never the token itself.
     */
    fun signaturePayload(
        deviceId: String,
        canonicalSpkiDer: ByteArray,
        challenge: String,
        token: String,
    ): ByteArray {
        val tokenHash = sha256(token.toByteArray(Charsets.UTF_8))
        val output = ByteArrayOutputStream()
        // Each field is written as a 4-byte big-endian length followed by its bytes.
        fun field(bytes: ByteArray) {
            output.write(ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(bytes.size).array())
            output.write(bytes)
        }
        // Length prefixes keep field boundaries unambiguous; DOMAIN's 23 bytes get prefix 00 00 00
        // 17.
        field(DOMAIN.toByteArray(Charsets.UTF_8))
        // The version is itself a 4-byte int, so this field is 00 00 00 04 followed by 00 00 00
        // 02.
        field(ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN).putInt(VERSION).array())
        field(deviceId.toByteArray(Charsets.UTF_8))
        field(canonicalSpkiDer)
        field(challenge.toByteArray(Charsets.UTF_8))
        field(tokenHash)
        return output.toByteArray()
    }

    /**
     * Input that is already 64 bytes is treated as raw and copied. Otherwise it must be a SEQUENCE
     * of exactly two INTEGERs whose length covers the rest of the array, and any violation throws
     * IllegalArgumentException.
     */
    fun derEcdsaToRaw(signature: ByteArray): ByteArray {
        if (signature.size == 64) return signature.copyOf()
        require(signature.isNotEmpty() && (signature[0].toInt() and 0xFF) == 0x30) { "Malformed ECDSA signature" }
        var index = 1
        val sequenceLength = readLength(signature, index)
        index += sequenceLength.second
        require(sequenceLength.first == signature.size - index) { "Malformed ECDSA sequence" }
        val r = readInteger(signature, index)
        index += r.second
        val s = readInteger(signature, index)
        index += s.second
        require(index == signature.size) { "Malformed ECDSA signature" }
        return fixedInteger(r.first) + fixedInteger(s.first)
    }

    /**
     * Returns the length and the bytes used to encode it. Short form: 0x45 gives (69, 1). Long
     * form: 0x81 0x90 gives (144, 2). Leading zero bytes and long-form values under 128 are
     * rejected.
     */
    private fun readLength(bytes: ByteArray, start: Int): Pair<Int, Int> {
        require(start < bytes.size) { "Malformed DER length" }
        val first = bytes[start].toInt() and 0xFF
        if (first and 0x80 == 0) return first to 1
        val count = first and 0x7F
        require(count in 1..4 && start + count < bytes.size) { "Malformed DER length" }
        require((bytes[start + 1].toInt() and 0xFF) != 0) { "Non-canonical DER length" }
        val value = bytes.copyOfRange(start + 1, start + 1 + count).fold(0) { acc, byte ->
            (acc shl 8) or (byte.toInt() and 0xFF)
        }
        require(value >= 128) { "Non-canonical DER length" }
        return value to (1 + count)
    }

    private fun readInteger(bytes: ByteArray, start: Int): Pair<ByteArray, Int> {
        require(start < bytes.size && (bytes[start].toInt() and 0xFF) == 0x02) { "Malformed DER integer" }
        val length = readLength(bytes, start + 1)
        val valueStart = start + 1 + length.second
        val valueEnd = valueStart + length.first
        require(length.first > 0 && valueEnd <= bytes.size) { "Malformed DER integer" }
        val value = bytes.copyOfRange(valueStart, valueEnd)
        require((value[0].toInt() and 0x80) == 0) { "Negative DER integer" }
        // A leading 00 is allowed only before a byte with its top bit set, so 00 80 passes and 00
        // 7F fails.
        require(value.size == 1 || (value[0].toInt() and 0xFF) != 0 || (value[1].toInt() and 0x80) != 0) { "Non-canonical DER integer" }
        return value to (1 + length.second + length.first)
    }

    /**
     * Drops one sign-padding zero, then left-pads to 32 bytes, so a 33-byte integer starting with
     * 00 becomes exactly 32 bytes.
     */
    private fun fixedInteger(value: ByteArray): ByteArray {
        val trimmed = if (value.size > 1 && value[0].toInt() == 0) value.copyOfRange(1, value.size) else value
        require(trimmed.isNotEmpty() && trimmed.size <= 32) { "ECDSA integer out of range" }
        return ByteArray(32 - trimmed.size) + trimmed
    }

    private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)
}
