/*
 * Pairing outcome for one recipient, with NEEDS_PAIRING used when nothing is stored.
 */
package com.alremex.smsforwarder.relay

enum class RelayPairingState { NEEDS_PAIRING, PAIRED, FAILED }
