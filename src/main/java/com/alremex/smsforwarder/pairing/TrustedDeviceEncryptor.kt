/*
 * Encrypts a payload for a paired device that is currently trusted, then wraps the result in an
 * envelope that names both this device and the recipient. The device's stored public key comes
 * from the repository, and the ciphertext is carried as standard Base64.
 */
package com.alremex.smsforwarder.pairing

import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.crypto.MessageIdentityCrypto
import java.security.GeneralSecurityException
import java.util.Base64

class TrustedDeviceEncryptor(
    private val devices: TrustedDeviceRepository,
    private val identity: MessageIdentityCrypto,
) {
    @Throws(GeneralSecurityException::class)
    fun encrypt(deviceId: String, plaintext: ByteArray): EncryptedMessageEnvelope {
        // error throws IllegalStateException, so an unknown or revoked device fails here before
        // any cryptography runs.
        val device = devices.findTrusted(deviceId) ?: error("Device is not trusted")
        val encrypted = identity.encryptFor(
            recipientDeviceId = device.deviceId,
            publicKey = device.publicKey,
            plaintext = plaintext,
        )
        // also zeroes the raw ciphertext bytes only after they have been Base64-encoded into the
        // envelope.
        return EncryptedMessageEnvelope(
            senderDeviceId = identity.deviceId,
            recipientDeviceId = device.deviceId,
            ciphertext = Base64.getEncoder().encodeToString(encrypted),
        ).also { encrypted.fill(0) }
    }
}
