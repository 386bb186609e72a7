/*
 * Sends a user-typed test message to one paired device through the same encrypt-and-relay path
 * used for forwarded SMS. It checks the message and recipient id, then checks that the recipient
 * is not this device, is paired and is TRUSTED. It then picks an envelope version, logs the
 * choice, writes a history entry, encrypts with SmsE2ee, sends through RelayApiClient and marks
 * the entry RELAYED. Bad input throws IllegalArgumentException from require, and a failed
 * recipient or history check throws IllegalStateException from check.
 */
package com.alremex.smsforwarder.test

import android.content.Context

import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.crypto.SmsE2ee
import com.alremex.smsforwarder.forwarding.EnvelopeVersionSelector
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import com.alremex.smsforwarder.sms.IncomingSms
import com.alremex.smsforwarder.sms.Message

import java.util.UUID

object TestMessageService {
    /**
     * The limit is checked against String.length, which counts UTF-16 units rather than visible
     * characters.
     */
    private const val MAX_MESSAGE_LENGTH = 1024

    fun send(context: Context, message: String, recipientDeviceId: String): String {
        require(message.isNotBlank())
        require(message.length <= MAX_MESSAGE_LENGTH)
        require(isCanonicalUuid(recipientDeviceId))
        val appContext = context.applicationContext
        val identityStore = DeviceIdentityStore(appContext)
        // getOrCreate makes sure an identity exists before identityStore.deviceId is read for the
        // history entry below.
        check(identityStore.getOrCreate().deviceId != recipientDeviceId)
        val pairingStorage = AndroidPairingStorage(appContext)
        val recipient = TrustedDeviceRepository(pairingStorage).allDevices().firstOrNull {
            it.deviceId == recipientDeviceId
        }
        check(recipient != null)
        check(recipient.state == TrustState.TRUSTED)
        // The log line records whether capabilities were verified and the recipient's supported
        // versions, writing "unknown" when that list is empty.
        val envelopeVersion = EnvelopeVersionSelector.select(recipient)
        RelayDiagnosticStore.record(
            appContext,
            "source=TEST_MESSAGE " +
                "capabilityVerified=${recipient.capabilityVerified} " +
                "supportedEnvelopeVersions=${recipient.supportedEnvelopeVersions.joinToString(",").ifEmpty { "unknown" }} " +
                "selectedEnvelopeProtocolVersion=$envelopeVersion",
        )
        val incoming = Message(
            sender = "SMS Push 테스트",
            text = message,
            timestampMillis = System.currentTimeMillis(),
        )
        // History is written before encryption and relay, so if either of those throws, the entry
        // stays without the RELAYED status.
        val recorded = HistoryStore(appContext).use {
            it.add(
                senderDeviceId = identityStore.deviceId,
                sender = incoming.sender,
                body = incoming.text,
                timestampMillis = incoming.timestampMillis,
                recipientDeviceId = recipientDeviceId,
                messageId = incoming.messageId,
            )
        }
        // If add returns false, an IllegalStateException is thrown and nothing is encrypted or
        // sent.
        check(recorded)
        val encrypted = SmsE2ee(identityStore)
            .encryptFor(
                recipient.deviceId,
                recipient.publicKey,
                IncomingSms(incoming.sender, incoming.text, incoming.timestampMillis),
                incoming.messageId,
                protocolVersion = envelopeVersion,
            )
        RelayApiClient(identityStore).send(encrypted, source = "TEST_MESSAGE")
        HistoryStore(appContext).use { it.updateStatus(incoming.messageId, "RELAYED") }
        return encrypted.messageId
    }

    private fun isCanonicalUuid(value: String): Boolean {
        // UUID.fromString also accepts non-canonical text such as uppercase hex, while toString
        // returns the lowercase canonical form, so the round-trip comparison rejects an uppercase
        // id.
        if (value.length != 36) return false
        return runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
    }
}
