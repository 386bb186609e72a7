/*
 * Bundles a pairing request's party ids, public keys, fingerprints, nonce, expiry and sas; status
 * defaults to PENDING.
 */
package com.alremex.smsforwarder.relay

data class PairingRequest(
    val requestId: String,
    val requesterId: String,
    val recipientId: String,
    val requesterPublicKey: String,
    val recipientPublicKey: String,
    val nonce: String,
    val expiresAt: Long,
    val sas: String,
    val requesterFingerprint: String,
    val recipientFingerprint: String,
    val status: String = "PENDING"
)
