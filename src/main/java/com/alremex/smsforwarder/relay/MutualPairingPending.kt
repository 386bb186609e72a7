/*
 * Holds a peer device id, payload and invite nonce together.
 */
package com.alremex.smsforwarder.relay

data class MutualPairingPending(val peerDeviceId: String, val payload: String, val inviteNonce: String)
