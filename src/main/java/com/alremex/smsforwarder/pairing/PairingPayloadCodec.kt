/*
 * Builds, serialises, parses and checks the pipe-separated text carried in a pairing QR code. The
 * create functions draw a random nonce and set a fixed five-minute validity window. For protocol
 * versions 2 and 3 they also attach signatures made by a caller-supplied signing function over
 * bytes from EnvelopeCapability. encode runs validate before joining the fields, and parse splits
 * the text back into a PairingPayload, validates it against the clock and returns it with its
 * public key in canonical form. validatePublicKey is the shared gate that turns a Base64 Tink
 * keyset into canonical Base64 and rejects anything but HPKE public keys.
 */
package com.alremex.smsforwarder.pairing

import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HybridConfig
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

object PairingPayloadCodec {
    /**
     * Version 2 has no constant and appears as a literal throughout, so all three version checks
     * must be kept in step when versions change.
     */
    const val PROTOCOL_VERSION = 1
    const val MUTUAL_PROTOCOL_VERSION = 3
    private const val PREFIX = "ALREMEX-PAIR"
    /**
     * A QR whose issue time is up to 30 seconds ahead of the verifier's clock is still accepted.
     */
    private const val CLOCK_SKEW_MILLIS = 30_000L
    /**
     * Equals 300,000 ms, and validate requires the gap between issue and expiry to be exactly this
     * value.
     */
    const val PAIRING_WINDOW_MILLIS = 5 * 60_000L
    private const val MAX_QR_LENGTH = 4_096
    private val secureRandom = SecureRandom()
    /**
     * URL-safe and unpadded, so 24 nonce bytes encode to exactly 32 characters, the length the
     * nonce regex in validate demands.
     */
    private val urlBase64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Produces a version 1 payload with no capability fields, storing the key in the canonical
     * form returned by validatePublicKey.
     */
    fun create(
        deviceId: String,
        publicKey: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PairingPayload {
        validateDeviceId(deviceId)
        val normalizedKey = validatePublicKey(publicKey)
        // 24 bytes is a multiple of 3, so the encoding has no padding: 24 / 3 × 4 = 32 characters.
        val nonceBytes = ByteArray(24)
        secureRandom.nextBytes(nonceBytes)
        val nonce = urlBase64.encodeToString(nonceBytes)
        nonceBytes.fill(0)
        return PairingPayload(
            protocolVersion = PROTOCOL_VERSION,
            deviceId = deviceId,
            publicKey = normalizedKey,
            pairingNonce = nonce,
            issuedAtMillis = nowMillis,
            expiresAtMillis = nowMillis + PAIRING_WINDOW_MILLIS,
        )
    }

    fun createLegacy(
        deviceId: String,
        publicKey: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PairingPayload = create(deviceId, publicKey, nowMillis)

    /**
     * signCapability receives the bytes from EnvelopeCapability.signingBytes and must return the
     * string stored as capabilitySignature, which validate later checks with
     * EnvelopeCapability.verify over the same fields.
     */
    fun createV2(
        deviceId: String,
        publicKey: String,
        deviceAuthPublicKey: String,
        signCapability: (ByteArray) -> String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PairingPayload {
        validateDeviceId(deviceId)
        val normalizedKey = validatePublicKey(publicKey)
        val nonceBytes = ByteArray(24)
        secureRandom.nextBytes(nonceBytes)
        val nonce = urlBase64.encodeToString(nonceBytes)
        nonceBytes.fill(0)
        val envelopeVersions = EnvelopeCapability.DEFAULT_SUPPORTED_VERSIONS
        val expiresAt = nowMillis + PAIRING_WINDOW_MILLIS
        val signing = EnvelopeCapability.signingBytes(
            deviceId,
            normalizedKey,
            deviceAuthPublicKey,
            envelopeVersions,
            nonce,
            nowMillis,
            expiresAt,
        )
        return PairingPayload(
            protocolVersion = 2,
            deviceId = deviceId,
            publicKey = normalizedKey,
            pairingNonce = nonce,
            issuedAtMillis = nowMillis,
            expiresAtMillis = expiresAt,
            deviceAuthPublicKey = deviceAuthPublicKey,
            supportedEnvelopeVersions = envelopeVersions,
            capabilityManifestVersion = EnvelopeCapability.MANIFEST_VERSION,
            capabilitySignature = signCapability(signing),
        )
    }

    /**
     * Builds a version 2 payload, relabels it as version 3, then adds a second signature over
     * mutualPairingSigningBytes; the capability signature from createV2 is kept because its
     * signing inputs do not include the protocol version.
     */
    fun createMutual(
        deviceId: String,
        publicKey: String,
        deviceAuthPublicKey: String,
        signCapability: (ByteArray) -> String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PairingPayload {
        val base = createV2(deviceId, publicKey, deviceAuthPublicKey, signCapability, nowMillis)
        val mutual = base.copy(protocolVersion = MUTUAL_PROTOCOL_VERSION)
        return mutual.copy(
            mutualIntentSignature = signCapability(
                EnvelopeCapability.mutualPairingSigningBytes(
                    mutual.deviceId,
                    mutual.publicKey,
                    deviceAuthPublicKey,
                    mutual.pairingNonce,
                    mutual.issuedAtMillis,
                    mutual.expiresAtMillis,
                ),
            ),
        )
    }

    /**
     * validate runs with the clock set to issuedAtMillis, so the time checks pass however old the
     * payload is, and only its structure and signatures are checked; the output has 7 fields for
     * version 1, 11 for version 2 and 12 for version 3.
     */
    fun encode(payload: PairingPayload): String {
        validate(payload, payload.issuedAtMillis)
        val fields = mutableListOf(
            PREFIX,
            payload.protocolVersion.toString(),
            payload.deviceId,
            payload.publicKey,
            payload.pairingNonce,
            payload.issuedAtMillis.toString(),
            payload.expiresAtMillis.toString(),
        )
        if (payload.protocolVersion == 2 || payload.protocolVersion == MUTUAL_PROTOCOL_VERSION) {
            fields += requireNotNull(payload.deviceAuthPublicKey)
            // A list such as [1, 2] becomes "1,2", which parse splits back on commas.
            fields += payload.supportedEnvelopeVersions.joinToString(",")
            fields += requireNotNull(payload.capabilityManifestVersion).toString()
            fields += requireNotNull(payload.capabilitySignature)
            if (payload.protocolVersion == MUTUAL_PROTOCOL_VERSION) {
                fields += requireNotNull(payload.mutualIntentSignature)
            }
        }
        return fields.joinToString("|")
    }

    fun parse(
        encoded: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): PairingPayload {
        // The length is bounded before splitting, so oversized input is never tokenised.
        require(encoded.length <= MAX_QR_LENGTH) { "Pairing QR is too large" }
        val parts = encoded.split('|')
        // The field count is only matched to the version later, in validate: for example, 12
        // fields labelled version 2 fail the mutual-intent presence rule.
        require((parts.size == 7 || parts.size == 11 || parts.size == 12) && parts[0] == PREFIX) {
            "Invalid pairing QR format"
        }
        val payload = PairingPayload(
            protocolVersion = parts[1].toIntOrNull() ?: error("Invalid protocol version"),
            deviceId = parts[2],
            publicKey = parts[3],
            pairingNonce = parts[4],
            issuedAtMillis = parts[5].toLongOrNull() ?: error("Invalid pairing issue time"),
            expiresAtMillis = parts[6].toLongOrNull() ?: error("Invalid pairing expiration"),
            deviceAuthPublicKey = parts.getOrNull(7),
            supportedEnvelopeVersions = parts.getOrNull(8)
                ?.split(',')
                ?.map { value -> value.toIntOrNull() ?: error("Invalid capability versions") }
                ?: emptyList(),
            capabilityManifestVersion = parts.getOrNull(9)?.toIntOrNull(),
            capabilitySignature = parts.getOrNull(10),
            mutualIntentSignature = parts.getOrNull(11),
        )
        validate(payload, nowMillis)
        // Signatures were already checked against the canonical key inside validate, and the
        // returned payload carries that re-serialised key, which may differ in text from the
        // scanned one.
        return payload.copy(publicKey = validatePublicKey(payload.publicKey))
    }

    /**
     * Each require throws IllegalArgumentException at the first rule broken; parse passes the real
     * clock, while encode passes the issue time.
     */
    fun validate(
        payload: PairingPayload,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        require(
            payload.protocolVersion == PROTOCOL_VERSION ||
                payload.protocolVersion == 2 ||
                payload.protocolVersion == MUTUAL_PROTOCOL_VERSION,
        ) {
            "Unsupported pairing protocol"
        }
        // A mutual intent signature must be present if and only if the version is 3.
        require(
            (payload.protocolVersion == MUTUAL_PROTOCOL_VERSION) ==
                (payload.mutualIntentSignature != null),
        ) { "Invalid mutual pairing intent" }
        validateDeviceId(payload.deviceId)
        require(payload.pairingNonce.matches(Regex("[A-Za-z0-9_-]{32}"))) {
            "Invalid pairing nonce"
        }
        // With an issue time of 1,000,000, a verifier clock of 970,000 still passes, because
        // 1,000,000 ≤ 970,000 + 30,000.
        require(payload.issuedAtMillis <= nowMillis + CLOCK_SKEW_MILLIS) {
            "Pairing QR is not yet valid"
        }
        require(payload.expiresAtMillis - payload.issuedAtMillis == PAIRING_WINDOW_MILLIS) {
            "Invalid pairing expiration window"
        }
        // With that same issue time the expiry must be 1,300,000, and a clock reading of 1,300,000
        // or later fails here.
        require(nowMillis < payload.expiresAtMillis) {
            "Pairing QR has expired"
        }
        val normalizedKey = validatePublicKey(payload.publicKey)
        if (payload.protocolVersion == 2 || payload.protocolVersion == MUTUAL_PROTOCOL_VERSION) {
            val authPublicKey = requireNotNull(payload.deviceAuthPublicKey) {
                "Missing capability public key"
            }
            // The key string must equal the unpadded URL-safe encoding of its canonical bytes, so
            // padded or standard-alphabet spellings of the same key are rejected.
            require(
                authPublicKey ==
                    urlBase64.encodeToString(
                        EnvelopeCapability.canonicalDeviceAuthPublicKey(authPublicKey),
                    ),
            ) {
                "Non-canonical capability public key"
            }
            // Version 2 must be listed; other envelope versions may appear alongside it.
            require(2 in payload.supportedEnvelopeVersions) {
                "Missing envelope v2 capability"
            }
            require(payload.capabilityManifestVersion == EnvelopeCapability.MANIFEST_VERSION) {
                "Unsupported capability manifest"
            }
            val signature = requireNotNull(payload.capabilitySignature) {
                "Missing capability signature"
            }
            require(
                EnvelopeCapability.verify(
                    payload.deviceId,
                    normalizedKey,
                    authPublicKey,
                    payload.supportedEnvelopeVersions,
                    payload.pairingNonce,
                    payload.issuedAtMillis,
                    payload.expiresAtMillis,
                    signature,
                    payload.capabilityManifestVersion,
                ),
            ) {
                "Invalid capability signature"
            }
            if (payload.protocolVersion == MUTUAL_PROTOCOL_VERSION) {
                // Repeats the earlier presence rule so the field can be passed on as a non-null
                // value.
                requireNotNull(payload.mutualIntentSignature)
                require(
                    EnvelopeCapability.verifyMutualPairingIntent(
                        payload.deviceId,
                        normalizedKey,
                        authPublicKey,
                        payload.pairingNonce,
                        payload.issuedAtMillis,
                        payload.expiresAtMillis,
                        payload.mutualIntentSignature,
                    ),
                ) { "Invalid mutual pairing intent signature" }
            }
        } else {
            // Version 1 payloads must carry none of the later fields.
            require(
                payload.deviceAuthPublicKey == null &&
                    payload.supportedEnvelopeVersions.isEmpty() &&
                    payload.capabilityManifestVersion == null &&
                    payload.capabilitySignature == null &&
                    payload.mutualIntentSignature == null,
            ) {
                "Invalid legacy pairing QR"
            }
        }
    }

    /**
     * SHA-256 gives 32 bytes, which become 64 uppercase hex characters shown as 16 space-separated
     * groups of four, such as "0A1B 2C3D …".
     */
    fun fingerprint(publicKey: String): String {
        val rawKey = Base64.getDecoder().decode(validatePublicKey(publicKey))
        val digest = MessageDigest.getInstance("SHA-256").digest(rawKey)
        return digest.joinToString(separator = "") { byte ->
            "%02X".format(byte)
        }.chunked(4).joinToString(" ")
    }

    /**
     * Returns the canonical standard-Base64 serialisation of the keyset, so callers should store
     * the returned string rather than their input.
     */
    fun validatePublicKey(publicKey: String): String {
        // Uses the standard, padded Base64 alphabet, unlike the URL-safe encoder used for nonces.
        val rawKey = try {
            Base64.getDecoder().decode(publicKey)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("Invalid public key encoding")
        }

        // Registers the hybrid key types so that parsing and primitive creation below can resolve
        // HPKE keys.
        HybridConfig.register()
        val handle = TinkProtoKeysetFormat.parseKeysetWithoutSecret(rawKey)
        // The isNotEmpty check is needed because all() returns true for an empty keyset.
        val hasOnlyHpkePublicKey =
            handle.keysetInfo.keyInfoList.isNotEmpty() &&
                handle.keysetInfo.keyInfoList.all { keyInfo ->
                    keyInfo.typeUrl.endsWith("HpkePublicKey")
                }
        require(hasOnlyHpkePublicKey) {
            "Pairing key must be an HPKE public key"
        }
        // Instantiate the encryption primitive so an unusable key is rejected here.
        handle.getPrimitive(
            RegistryConfiguration.get(),
            HybridEncrypt::class.java,
        )

        val canonicalKey = TinkProtoKeysetFormat.serializeKeysetWithoutSecret(handle)
        return Base64.getEncoder().encodeToString(canonicalKey)
    }

    /**
     * Only the canonical lowercase form passes: "1-1-1-1-1" parses but prints as
     * "00000001-0001-0001-0001-000000000001", and uppercase input prints in lowercase, so both are
     * rejected.
     */
    fun validateDeviceId(deviceId: String) {
        val normalized = runCatching { UUID.fromString(deviceId).toString() }.getOrNull()
        require(normalized == deviceId) { "Invalid device ID" }
    }
}
