/*
 * Groups the lookup, key validation, encryption and sending steps a forwarding job relies on
 * behind one interface, with nullable lookup results.
 */
package com.alremex.smsforwarder.forwarding

import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.pairing.TrustedRemoteDevice

interface ForwardingJobDependencies {
    fun history(messageId: String): HistoryMessage?

    fun trustedDevice(deviceId: String): TrustedRemoteDevice?

    fun validatePublicKey(device: TrustedRemoteDevice): String?

    fun encrypt(
        history: HistoryMessage,
        recipientDeviceId: String,
        publicKey: String,
        messageId: String,
        protocolVersion: Int,
        createdAtMillis: Long,
    ): EncryptedMessageEnvelope

    /**
     * Returns Unit, so a failed send can only be reported by throwing.
     */
    fun send(envelope: EncryptedMessageEnvelope)

    val currentDeviceId: String
}
