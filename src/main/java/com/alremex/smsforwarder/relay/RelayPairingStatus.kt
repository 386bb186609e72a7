/*
 * Three pairing checks; recordStatus records PAIRED only when all are true.
 */
package com.alremex.smsforwarder.relay

data class RelayPairingStatus(
    val outboundPaired: Boolean,
    val inboundPaired: Boolean,
    val peerRegistered: Boolean
)
