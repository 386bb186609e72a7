/*
 * Holds one remote device's identity, public key, fingerprint, trust state and timestamps, plus
 * optional capability data about which envelope versions it supports.
 */
package com.alremex.smsforwarder.pairing

/**
 * Constructors may omit the trailing fields, which default to no name, no envelope versions and an
 * unverified capability.
 */
data class TrustedRemoteDevice(
    val deviceId: String,
    val publicKey: String,
    val fingerprint: String,
    val state: TrustState,
    val createdAtMillis: Long,
    val revokedAtMillis: Long?,
    val displayName: String? = null,
    val supportedEnvelopeVersions: List<Int> = emptyList(),
    val capabilityVerified: Boolean = false,
    val capabilityVerifiedAtMillis: Long? = null,
    val capabilityManifestVersion: Int? = null
)
