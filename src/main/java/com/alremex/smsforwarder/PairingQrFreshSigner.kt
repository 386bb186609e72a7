/*
 * Wraps DeviceIdentityStore.signCapabilityManifest as a byte-array-to-string signing function.
 */
package com.alremex.smsforwarder

import com.alremex.smsforwarder.identity.DeviceIdentityStore

internal class PairingQrFreshSigner(owner: DeviceIdentityStore) : (ByteArray) -> String by owner::signCapabilityManifest
