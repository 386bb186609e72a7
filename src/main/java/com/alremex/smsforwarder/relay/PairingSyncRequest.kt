/*
 * Mirrors PairingRequest's fields and adds a signature string; status likewise starts as PENDING
 * unless a value is passed.
 */
package com.alremex.smsforwarder.relay

data class PairingSyncRequest(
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
    val signature: String,
    val status: String = "PENDING"
)
