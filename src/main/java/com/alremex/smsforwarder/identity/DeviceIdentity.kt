/*
 * Pairs a device identifier with its public key string.
 */
package com.alremex.smsforwarder.identity

data class DeviceIdentity(
    val deviceId: String,
    val publicKey: String,
)
