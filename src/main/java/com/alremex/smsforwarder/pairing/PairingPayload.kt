/*
 * Holds one device's pairing fields as an immutable value with generated equality and copy.
 */
package com.alremex.smsforwarder.pairing

/**
 * The first six properties are required; the last five default to null or an empty list, so
 * callers may omit them.
 */
data class PairingPayload(
    val protocolVersion: Int,
    val deviceId: String,
    val publicKey: String,
    val pairingNonce: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val deviceAuthPublicKey: String? = null,
    val supportedEnvelopeVersions: List<Int> = emptyList(),
    val capabilityManifestVersion: Int? = null,
    val capabilitySignature: String? = null,
    val mutualIntentSignature: String? = null
)
