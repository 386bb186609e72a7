/*
 * Builds length-prefixed byte transcripts for envelope-capability manifests, mutual-pairing
 * intents and pairing-sync requests or approvals, and checks ECDSA signatures over the first two.
 * Each transcript is a run of fields, and each field is a big-endian 4-byte length followed by its
 * bytes, opening with a domain string and a version. The verifiers first canonicalize the
 * base64url SPKI auth key and require the device id to be the UUID derived from that key. They
 * then check a raw 64-byte signature after converting it to DER. Any exception inside a verifier
 * becomes false, while the byte builders throw on bad input.
 */
package com.alremex.smsforwarder.pairing

import com.alremex.smsforwarder.identity.RegistrationV2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

/**
 * Raw P1363 ECDSA over a canonical envelope-manifest transcript.
 */
object EnvelopeCapability {
    /**
     * signingBytes rejects any manifestVersion other than this value, so the parameter's default
     * is the only accepted input.
     */
    const val MANIFEST_VERSION = 1
    const val DOMAIN = "alremex:envelope-capability:v1"
    val DEFAULT_SUPPORTED_VERSIONS = listOf(1, 2)

    /**
     * Rebuilds the manifest transcript with signingBytes, so every input rule there also applies
     * here, and any failure yields false.
     */
    fun verify(
        deviceId: String,
        publicKey: String,
        deviceAuthPublicKey: String,
        supportedEnvelopeVersions: List<Int>,
        pairingNonce: String,
        issuedAtMillis: Long,
        expiresAtMillis: Long,
        signature: String,
        manifestVersion: Int = MANIFEST_VERSION,
        ): Boolean = runCatching {
        val authPublicKey = canonicalDeviceAuthPublicKey(deviceAuthPublicKey)
        require(RegistrationDeviceId.matches(deviceId))
        // Ties the claimed device id to the key that produced the signature, so a valid signature
        // cannot be paired with some other id.
        require(RegistrationDeviceId.derive(authPublicKey) == deviceId)
        val publicKeyObject = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(authPublicKey))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKeyObject)
            update(
                signingBytes(
                    deviceId,
                    publicKey,
                    deviceAuthPublicKey,
                    supportedEnvelopeVersions,
                    pairingNonce,
                    issuedAtMillis,
                    expiresAtMillis,
                    manifestVersion,
                    )
            )
            // The signature must be base64url without padding and decode to exactly 64 bytes (r
            // then s), or p1363ToDer throws and the result is false.
            verify(p1363ToDer(decodeBase64Url(signature)))
        }
    }.getOrDefault(false)

    fun signingBytes(
        deviceId: String,
        publicKey: String,
        deviceAuthPublicKey: String,
        supportedEnvelopeVersions: List<Int>,
        pairingNonce: String,
        issuedAtMillis: Long,
        expiresAtMillis: Long,
        manifestVersion: Int = MANIFEST_VERSION,
        ): ByteArray {
        require(manifestVersion == MANIFEST_VERSION)
        // The list must be non-empty, strictly ascending with no duplicates, and stay within
        // 1..255; [1, 2] passes, while [2, 1] and [1, 1] fail.
        require(
            supportedEnvelopeVersions.isNotEmpty() &&
                supportedEnvelopeVersions == supportedEnvelopeVersions.distinct().sorted() &&
                supportedEnvelopeVersions.all { it in 1..255 }
        )
        // The nonce must be exactly 32 URL-safe Base64 characters.
        require(Regex("[A-Za-z0-9_-]{32}").matches(pairingNonce))
        require(issuedAtMillis >= 0 && expiresAtMillis >= 0)
        val authPublicKey = canonicalDeviceAuthPublicKey(deviceAuthPublicKey)
        val publicKeyHash = MessageDigest.getInstance("SHA-256")
            .digest(Base64.getDecoder().decode(PairingPayloadCodec.validatePublicKey(publicKey)))
        return ByteArrayOutputStream().run {
            field(DOMAIN.toByteArray())
            field(uint32(manifestVersion))
            field(deviceId.toByteArray())
            field(publicKeyHash)
            field(authPublicKey)
            // The versions are nested as a count followed by one uint32 each; [1, 2] becomes
            // 00000002 00000001 00000002, wrapped as a 12-byte field.
            val versions = ByteArrayOutputStream()
            versions.write(uint32(supportedEnvelopeVersions.size))
            supportedEnvelopeVersions.forEach { versions.write(uint32(it)) }
            field(versions.toByteArray())
            field(pairingNonce.toByteArray())
            field(uint64(issuedAtMillis))
            field(uint64(expiresAtMillis))
            toByteArray()
        }
    }


    const val MUTUAL_PAIRING_VERSION = 3
    const val MUTUAL_PAIRING_DOMAIN = "alremex:mutual-pairing:v1"
    fun verifyMutualPairingIntent(
        deviceId: String, publicKey: String, deviceAuthPublicKey: String, pairingNonce: String,
        issuedAtMillis: Long, expiresAtMillis: Long, signature: String,
    ): Boolean = runCatching {
        val auth = canonicalDeviceAuthPublicKey(deviceAuthPublicKey)
        // As in verify, the claimed device id must be the one derived from the signing key.
        require(RegistrationDeviceId.matches(deviceId))
        require(RegistrationDeviceId.derive(auth) == deviceId)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(auth))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(mutualPairingSigningBytes(deviceId, publicKey, deviceAuthPublicKey, pairingNonce, issuedAtMillis, expiresAtMillis))
            verify(p1363ToDer(decodeBase64Url(signature)))
        }
    }.getOrDefault(false)

    /**
     * Unlike signingBytes, this performs no format checks except canonicalizing the auth key, and
     * the public key is signed as its raw string bytes.
     */
    fun mutualPairingSigningBytes(
        deviceId: String, publicKey: String, deviceAuthPublicKey: String, pairingNonce: String,
        issuedAtMillis: Long, expiresAtMillis: Long,
    ): ByteArray =
        ByteArrayOutputStream().run {
            field(MUTUAL_PAIRING_DOMAIN.toByteArray())
            field(uint32(MUTUAL_PAIRING_VERSION))
            field(deviceId.toByteArray())
            field(publicKey.toByteArray())
            field(canonicalDeviceAuthPublicKey(deviceAuthPublicKey))
            field(pairingNonce.toByteArray())
            field(uint64(issuedAtMillis))
            field(uint64(expiresAtMillis))
            // A trailing fixed tag closes the transcript after the timestamps.
            field("mutual".toByteArray())
            toByteArray()
        }

    const val PAIRING_SYNC_DOMAIN = "alremex:pairing-sync:v1"
    const val PAIRING_SYNC_VERSION = 1
    // Six-digit code from the first four bytes of SHA-256 over the request transcript and both auth keys.
    fun pairingSyncSasCode(requestId: String, requesterId: String, recipientId: String, requesterPublicKey: String, recipientPublicKey: String, nonce: String, expiresAtMillis: Long, requesterAuthPublicKey: String, recipientAuthPublicKey: String): String {
        // Reuses the request transcript, so it carries the same UUID, nonce and key checks.
        val signed = pairingSyncSigningBytes("request", requestId, requesterId, recipientId, requesterPublicKey, recipientPublicKey, nonce, expiresAtMillis)
        val authKeys = ByteArrayOutputStream().run {
            field(canonicalDeviceAuthPublicKey(requesterAuthPublicKey))
            field(canonicalDeviceAuthPublicKey(recipientAuthPublicKey))
            field("alremex:pairing-sync-sas:v1".toByteArray())
            toByteArray()
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(signed + authKeys)
        // Reads the first four digest bytes as an unsigned big-endian number, takes it mod
        // 1,000,000 and left-pads the result; bytes 00 00 30 39 give 12345, which becomes
        // "012345".
        return (((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)).rem(1_000_000L).toString().padStart(6, '0')
    }
    fun pairingSyncSigningBytes(operation: String, requestId: String, requesterId: String, recipientId: String, requesterPublicKey: String, recipientPublicKey: String, nonce: String, expiresAtMillis: Long): ByteArray {
        require(operation == "request" || operation == "approve")
        // The round trip accepts only lowercase canonical UUID text, because toString lowercases
        // the value and pads every group.
        require(requestId == UUID.fromString(requestId).toString())
        require(requesterId == UUID.fromString(requesterId).toString())
        require(recipientId == UUID.fromString(recipientId).toString())
        require(Regex("[A-Za-z0-9_-]{32}").matches(nonce))
        require(expiresAtMillis >= 0)
        // Called only for validation; the return values are discarded, and the original strings
        // are what gets encoded.
        PairingPayloadCodec.validatePublicKey(requesterPublicKey)
        PairingPayloadCodec.validatePublicKey(recipientPublicKey)
        return ByteArrayOutputStream().run {
            field(PAIRING_SYNC_DOMAIN.toByteArray()); field(uint32(PAIRING_SYNC_VERSION)); field(operation.toByteArray())
            field(requestId.toByteArray()); field(requesterId.toByteArray()); field(recipientId.toByteArray())
            field(requesterPublicKey.toByteArray()); field(recipientPublicKey.toByteArray()); field(nonce.toByteArray())
            field(uint64(expiresAtMillis)); toByteArray()
        }
    }
    /**
     * Converts r||s into a DER SEQUENCE of two INTEGERs. Single-byte lengths are enough here,
     * since each integer is at most 33 bytes and the body at most 70 bytes.
     */
    private fun p1363ToDer(raw: ByteArray): ByteArray {
        require(raw.size == 64)
        fun integer(value: ByteArray): ByteArray {
            // Leading zeros are stripped, and an all-zero half becomes a single zero byte.
            val stripped = value.dropWhile { it == 0.toByte() }.toByteArray().let { if (it.isEmpty()) byteArrayOf(0) else it }
            // A zero byte is prepended when the high bit is set, so the DER INTEGER stays
            // positive.
            return if ((stripped[0].toInt() and 0x80) != 0) byteArrayOf(0) + stripped else stripped
        }
        val r = integer(raw.copyOfRange(0, 32))
        val s = integer(raw.copyOfRange(32, 64))
        val body = byteArrayOf(2, r.size.toByte()) + r + byteArrayOf(2, s.size.toByte()) + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /**
     * The length prefix keeps adjacent fields from being confused, e.g. "ab"+"c" versus "a"+"bc".
     */
    private fun ByteArrayOutputStream.field(value: ByteArray) {
        write(uint32(value.size)); write(value)
    }

    private fun uint32(value: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()

    private fun uint64(value: Long): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array()

    private fun decodeBase64Url(value: String): ByteArray {
        // Allows only URL-safe characters with no '=' padding, and rejects an empty string.
        require(value.matches(Regex("[A-Za-z0-9_-]+")))
        return Base64.getUrlDecoder().decode(value)
    }

    /**
     * Parses the key and re-encodes it, then requires the input to match that encoding byte for
     * byte. This way each key has a single byte form to hash, sign and derive ids from.
     */
    fun canonicalDeviceAuthPublicKey(value: String): ByteArray {
        val encoded = decodeBase64Url(value)
        val canonical = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)).encoded
        require(encoded.contentEquals(canonical)) { "Device Auth public key is not canonical" }
        return canonical
    }


    private object RegistrationDeviceId {
        /**
         * Accepts only strings that survive a UUID parse and reformat unchanged; parse errors give
         * false.
         */
        fun matches(value: String): Boolean = runCatching {
            UUID.fromString(value).toString() == value
        }.getOrDefault(false)

        fun derive(spki: ByteArray): String = RegistrationV2.deriveDeviceId(spki)
    }
}
