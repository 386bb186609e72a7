/*
 * Picks envelope version 2 only for a device that is trusted, has verified capabilities and lists
 * 2 as supported; every other device, including an unverified one that claims 2, gets version 1.
 */
package com.alremex.smsforwarder.forwarding

import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedRemoteDevice

object EnvelopeVersionSelector {
    fun select(device: TrustedRemoteDevice): Int {
        return if (
            device.state == TrustState.TRUSTED &&
            device.capabilityVerified &&
            device.supportedEnvelopeVersions.contains(2)
        ) {
            2
        } else {
            1
        }
    }
}
