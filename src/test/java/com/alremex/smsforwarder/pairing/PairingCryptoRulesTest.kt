/*
 * Checks the pairing and crypto rules: pairing payload parsing and validation, capability and
 * mutual-intent signatures, key fingerprints, relay envelope checks, SMS and chat end-to-end
 * encryption, HPKE context binding and DER signature parsing. Each test starts a fresh Robolectric
 * environment through TestEnv. setUp creates one device identity, so every payload, signature and
 * ciphertext uses the same device id, encryption key and auth key. All time checks get the fixed
 * value now, so no result depends on the wall clock. Rejection goes through refused, which accepts
 * any Exception, so most cases prove that an input is refused but not which error it raises.
 */
package com.alremex.smsforwarder.pairing

import android.app.Application
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.chat.ChatE2ee
import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.crypto.HpkeMessageCrypto
import com.alremex.smsforwarder.crypto.SmsE2ee
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.identity.RegistrationV2
import com.alremex.smsforwarder.relay.RelayEnvelopeRules
import com.alremex.smsforwarder.sms.IncomingSms
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import java.security.GeneralSecurityException
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingCryptoRulesTest {
    private lateinit var app: Application
    private lateinit var store: DeviceIdentityStore
    private lateinit var deviceId: String
    private lateinit var publicKey: String
    private lateinit var authKey: String
    /**
     * A second well-formed lowercase UUID, used wherever a device id must differ from this
     * device's.
     */
    private val other = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val now = 1_700_000_000_000L

    @Before fun setUp() {
        app = TestEnv.start()
        store = DeviceIdentityStore(app)
        // The device id and encryption public key are kept as payload fields and as the recipient
        // for the encryption tests.
        store.getOrCreate().let { deviceId = it.deviceId; publicKey = it.publicKey }
        authKey = store.getOrCreateDeviceAuthPublicKey()
    }

    @After fun tearDown() = TestEnv.stop()

    /**
     * Only Exception subclasses satisfy this assertion, so an Error thrown by the block would
     * still fail the test.
     */
    private fun refused(block: () -> Unit) = assertThrows(Exception::class.java) { block() }

    @Test
    fun legacyPayloadRoundTripsOnlyInsideItsWindow() {
        val payload = PairingPayloadCodec.create(deviceId, publicKey, now)
        val encoded = PairingPayloadCodec.encode(payload)
        // The legacy encoding has exactly seven '|'-separated fields.
        assertEquals(7, encoded.split('|').size)
        // The window's end is exclusive: parsing one millisecond before issue time plus
        // PAIRING_WINDOW_MILLIS passes, and at that exact instant it fails, as the last refusal
        // below shows.
        assertEquals(payload, PairingPayloadCodec.parse(encoded, now + PairingPayloadCodec.PAIRING_WINDOW_MILLIS - 1))
        // Up to 30 seconds of clock skew before the issue time is tolerated: now - 30_000 parses
        // and now - 30_001 is refused.
        PairingPayloadCodec.parse(encoded, now - 30_000)
        refused { PairingPayloadCodec.parse(encoded, now - 30_001) }
        refused { PairingPayloadCodec.parse(encoded, now + PairingPayloadCodec.PAIRING_WINDOW_MILLIS) }
        // Each copy changes one field, so validate must reject an expiry that no longer matches
        // the window, a device id that is not lowercase, a shortened nonce, protocol version 4, a
        // manifest version on a legacy payload and a stray mutual signature.
        listOf(
            payload.copy(expiresAtMillis = payload.expiresAtMillis + 1),
            payload.copy(deviceId = deviceId.uppercase()),
            payload.copy(pairingNonce = payload.pairingNonce.drop(1)),
            payload.copy(protocolVersion = 4),
            payload.copy(capabilityManifestVersion = 1),
            payload.copy(mutualIntentSignature = "x"),
        ).forEach { refused { PairingPayloadCodec.validate(it, now) } }
        // Extra trailing fields are refused, not ignored.
        refused { PairingPayloadCodec.parse("$encoded|a|1,2|1|sig", now) }
        // A payload without the expected prefix is refused.
        refused { PairingPayloadCodec.parse(encoded.replace("ALREMEX-PAIR", "OTHER-PAIR"), now) }
        // Input padded with 4,096 extra characters is refused.
        refused { PairingPayloadCodec.parse(encoded + "x".repeat(4_096), now) }
    }

    @Test
    fun capabilityAndMutualSignaturesBindThePayload() {
        // The store's signing method is passed in, so the capability signature comes from this
        // device's auth key, and a v2 payload survives an encode and parse round trip unchanged.
        val v2 = PairingPayloadCodec.createV2(deviceId, publicKey, authKey, store::signCapabilityManifest, now)
        assertEquals(v2, PairingPayloadCodec.parse(PairingPayloadCodec.encode(v2), now))
        val mutual = PairingPayloadCodec.createMutual(deviceId, publicKey, authKey, store::signCapabilityManifest, now)
        // A mutual payload encodes to twelve fields, against seven for the legacy one.
        assertEquals(12, PairingPayloadCodec.encode(mutual).split('|').size)
        PairingPayloadCodec.validate(mutual, now)
        // Every copy breaks the signed binding: a changed version list, shifted times, another
        // device id, manifest version 2, a non-canonical auth key with an extra '=', swapped
        // signatures, a mutual payload with no intent signature and a v2 payload that carries one.
        listOf(
            v2.copy(supportedEnvelopeVersions = listOf(1, 2, 3)),
            v2.copy(issuedAtMillis = now + 1, expiresAtMillis = v2.expiresAtMillis + 1),
            v2.copy(deviceId = other),
            v2.copy(capabilityManifestVersion = 2),
            v2.copy(supportedEnvelopeVersions = listOf(1)),
            v2.copy(deviceAuthPublicKey = "$authKey="),
            v2.copy(capabilitySignature = mutual.mutualIntentSignature),
            mutual.copy(mutualIntentSignature = v2.capabilitySignature),
            mutual.copy(mutualIntentSignature = null),
            v2.copy(mutualIntentSignature = mutual.mutualIntentSignature),
        ).forEach { refused { PairingPayloadCodec.validate(it, now) } }
        // The device id is the one derived from the signing key, for the mutual intent too.
        assertEquals(deviceId, RegistrationV2.deriveDeviceId(Base64.getUrlDecoder().decode(authKey)))
        // The transcript names other as the device, and a real signature by this device's key over
        // it still fails, because other is not the id derived from authKey.
        val claimed = EnvelopeCapability.mutualPairingSigningBytes(other, publicKey, authKey, v2.pairingNonce, now, v2.expiresAtMillis)
        assertFalse(EnvelopeCapability.verifyMutualPairingIntent(other, publicKey, authKey, v2.pairingNonce, now,
            v2.expiresAtMillis, store.signCapabilityManifest(claimed)))
        // Capability transcripts take only strictly ascending version lists.
        refused { EnvelopeCapability.signingBytes(deviceId, publicKey, authKey, listOf(2, 1), v2.pairingNonce, now, now) }
        refused { EnvelopeCapability.signingBytes(deviceId, publicKey, authKey, listOf(1, 1), v2.pairingNonce, now, now) }
        // A valid version-1 signature checked as manifest version 2 makes verify return false
        // instead of throwing.
        assertFalse(EnvelopeCapability.verify(deviceId, publicKey, authKey, v2.supportedEnvelopeVersions, v2.pairingNonce,
            now, v2.expiresAtMillis, v2.capabilitySignature!!, manifestVersion = 2))
    }

    @Test
    fun fingerprintAndPublicKeyChecks() {
        val fingerprint = PairingPayloadCodec.fingerprint(publicKey)
        // The fingerprint is 64 uppercase hex digits in sixteen groups of four, separated by
        // single spaces.
        assertTrue(fingerprint, fingerprint.matches(Regex("([0-9A-F]{4} ){15}[0-9A-F]{4}")))
        // Another encoding of the same key gives the canonical form and the same fingerprint.
        val unpadded = publicKey.trimEnd('=')
        assertEquals(publicKey, PairingPayloadCodec.validatePublicKey(unpadded))
        assertEquals(fingerprint, PairingPayloadCodec.fingerprint(unpadded))
        // Malformed base64 fails with IllegalArgumentException and this exact message.
        assertEquals("Invalid public key encoding",
            assertThrows(IllegalArgumentException::class.java) { PairingPayloadCodec.validatePublicKey("not*base64") }.message)
        // Well-formed base64 that decodes to only three bytes is still refused as a public key.
        refused { PairingPayloadCodec.validatePublicKey(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))) }
    }

    @Test
    fun relayEnvelopeRulesCheckIdsDirectionSizeAndTime() {
        val envelope = EncryptedMessageEnvelope(1, "0f8fad5b-d9cb-469f-a165-70867728950e", deviceId, other, "AAEC", now)
        // The TTL bound is inclusive: the check passes at exactly createdAt + MESSAGE_TTL_MILLIS,
        // and one millisecond later is refused below.
        RelayEnvelopeRules.validate(envelope, deviceId, now + RelayEnvelopeRules.MESSAGE_TTL_MILLIS)
        // Version 1 ids match regardless of case, and a creation time up to 60 seconds in the
        // future is accepted, while 60_001 ms is refused below.
        RelayEnvelopeRules.validate(envelope.copy(messageId = envelope.messageId.uppercase()), deviceId.uppercase(), now - 60_000)
        // With expectRecipient set, the given device is checked against recipientDeviceId instead
        // of senderDeviceId.
        RelayEnvelopeRules.validate(envelope, other, now, expectRecipient = true)
        // Refused cases: wrong sender, wrong recipient, expired or too far in the future, a
        // malformed message id, protocol version 3, empty or non-base64 ciphertext, a ciphertext
        // of 88 × 1024 + 4 characters that is over the size limit, and an uppercase id under
        // version 2.
        listOf(
            { RelayEnvelopeRules.validate(envelope, other, now) },
            { RelayEnvelopeRules.validate(envelope, deviceId, now, expectRecipient = true) },
            { RelayEnvelopeRules.validate(envelope, deviceId, now + RelayEnvelopeRules.MESSAGE_TTL_MILLIS + 1) },
            { RelayEnvelopeRules.validate(envelope, deviceId, now - 60_001) },
            { RelayEnvelopeRules.validate(envelope.copy(messageId = "1-2-3-4-5"), deviceId, now) },
            { RelayEnvelopeRules.validate(envelope.copy(protocolVersion = 3), deviceId, now) },
            { RelayEnvelopeRules.validate(envelope.copy(ciphertext = ""), deviceId, now) },
            { RelayEnvelopeRules.validate(envelope.copy(ciphertext = "%%%%"), deviceId, now) },
            { RelayEnvelopeRules.validate(envelope.copy(ciphertext = "A".repeat(88 * 1024 + 4)), deviceId, now) },
            // Version 2 contexts need lowercase ids.
            { RelayEnvelopeRules.validate(envelope.copy(protocolVersion = 2, recipientDeviceId = other.uppercase()), deviceId, now) },
        ).forEach { refused(it) }
    }

    @Test
    fun smsE2eeRoundTripsAndRefusesOtherRecipientOrChangedContext() {
        val e2ee = SmsE2ee(store)
        val sms = IncomingSms("010", "본문", 42)
        val v1 = e2ee.encryptFor(deviceId, publicKey, sms, createdAtMillis = now)
        // The same SMS is encrypted under both protocol versions so that each path is checked for
        // a round trip.
        val v2 = e2ee.encryptFor(deviceId, publicKey, sms, createdAtMillis = now, protocolVersion = 2)
        assertEquals(sms, e2ee.decrypt(v1))
        assertEquals(sms, e2ee.decrypt(v2))
        // A version 2 envelope names this store's device as its sender.
        assertEquals(deviceId, v2.senderDeviceId)
        // A version 1 envelope addressed to another device is refused.
        refused { e2ee.decrypt(v1.copy(recipientDeviceId = other)) }
        // Version 2 binds the creation time, message id and protocol version into the ciphertext
        // context, so changing any of them makes decryption fail with GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) { e2ee.decrypt(v2.copy(createdAtMillis = now + 1)) }
        assertThrows(GeneralSecurityException::class.java) { e2ee.decrypt(v2.copy(messageId = "0f8fad5b-d9cb-469f-a165-70867728950e")) }
        assertThrows(GeneralSecurityException::class.java) { e2ee.decrypt(v2.copy(protocolVersion = 1)) }
        // Version 3 is refused at encryption time, before any ciphertext is produced.
        refused { e2ee.encryptFor(deviceId, publicKey, sms, protocolVersion = 3) }
        // Only this device may be named as the sender of a version 2 ciphertext.
        refused { store.encryptV2(deviceId, publicKey, v2.messageId, other, now, byteArrayOf(1)) }
    }

    @Test
    fun chatE2eeUsesVersionTwoContextOnly() {
        val chat = ChatE2ee(store)
        val payload = JSONObject().put("messageId", "0f8fad5b-d9cb-469f-a165-70867728950e").put("createdAt", now).put("text", "hi")
        // Chat always encrypts under version 2, and the envelope's time is the payload's createdAt
        // field.
        val envelope = chat.encryptFor(deviceId, publicKey, payload)
        assertEquals(2 to now, envelope.protocolVersion to envelope.createdAtMillis)
        // The decrypted JSON must serialize to exactly the original text.
        assertEquals(payload.toString(), chat.decrypt(envelope).toString())
        // Lowering the version, or changing the sender or recipient, is refused.
        refused { chat.decrypt(envelope.copy(protocolVersion = 1)) }
        refused { chat.decrypt(envelope.copy(senderDeviceId = other)) }
        refused { chat.decrypt(envelope.copy(recipientDeviceId = other)) }
    }

    @Test
    fun hpkeContextBindsTheRecipient() {
        // Tink needs the hybrid primitives registered before it can generate or use an HPKE
        // keyset.
        HybridConfig.register()
        val private = KeysetHandle.generateNew(
            HpkeParameters.builder()
                .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                .setVariant(HpkeParameters.Variant.TINK)
                .build(),
        )
        // The string argument is bound to the ciphertext as its context: the same key with context
        // "b" fails to decrypt what was sealed under "a".
        val ciphertext = HpkeMessageCrypto.encrypt(private.publicKeysetHandle, "a", byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), HpkeMessageCrypto.decrypt(private, "a", ciphertext))
        assertThrows(GeneralSecurityException::class.java) { HpkeMessageCrypto.decrypt(private, "b", ciphertext) }
        // A blank context is refused before encryption.
        assertThrows(IllegalArgumentException::class.java) { HpkeMessageCrypto.encrypt(private.publicKeysetHandle, " ", byteArrayOf(7)) }
        assertThrows(IllegalArgumentException::class.java) {
            // encryptV2 refuses a recipient id that is not lowercase.
            HpkeMessageCrypto.encryptV2(private.publicKeysetHandle, other.uppercase(), deviceId, other, now, byteArrayOf(7))
        }
    }

    @Test
    fun registrationV2ReadsOnlyCanonicalDerSignatures() {
        // The helper turns an int list into bytes and converts a DER ECDSA signature to the
        // 64-byte raw form, with r in bytes 0 to 31 and s in bytes 32 to 63.
        fun raw(vararg der: Int) = RegistrationV2.derEcdsaToRaw(ByteArray(der.size) { der[it].toByte() })
        // SEQUENCE(len 6){INTEGER 1, INTEGER 2} gives r = 1 right-aligned at index 31 and s = 2 at
        // index 63, with everything else zero.
        val small = raw(0x30, 6, 2, 1, 1, 2, 1, 2)
        assertEquals(64, small.size)
        assertEquals(1 to 2, small[31].toInt() to small[63].toInt())
        // DER adds a leading 0x00 when the high bit is set; it is stripped, so 0x80 lands at index
        // 31.
        assertEquals(0x80, raw(0x30, 7, 2, 2, 0, 0x80, 2, 1, 2)[31].toInt() and 0xFF)
        // Refused: a trailing byte, an unneeded leading zero before 0x7F, a negative integer 0x80
        // with no padding, a long-form length for short content, and tag 0x31 in place of SEQUENCE
        // 0x30.
        listOf(
            intArrayOf(0x30, 6, 2, 1, 1, 2, 1, 2, 0),
            intArrayOf(0x30, 7, 2, 2, 0, 0x7F, 2, 1, 2),
            intArrayOf(0x30, 6, 2, 1, 0x80, 2, 1, 2),
            intArrayOf(0x30, 0x81, 6, 2, 1, 1, 2, 1, 2),
            intArrayOf(0x31, 6, 2, 1, 1, 2, 1, 2),
        ).forEach { bytes -> assertThrows(IllegalArgumentException::class.java) { raw(*bytes) } }
        val rawInput = ByteArray(64) { it.toByte() }
        // A 64-byte input is accepted as already raw, and a new array is returned, not the same
        // instance.
        assertNotSame(rawInput, RegistrationV2.derEcdsaToRaw(rawInput))
        val id = RegistrationV2.deriveDeviceId(byteArrayOf(1, 2, 3))
        // Device ids are lowercase UUIDs with version nibble 8 and variant bits 8 to b.
        assertTrue(id, id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-8[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        // Only the token's hash is signed, and each field is length-prefixed.
        val payload = RegistrationV2.signaturePayload(deviceId, byteArrayOf(9), "challenge", "secret-token")
        assertFalse(String(payload, Charsets.ISO_8859_1).contains("secret-token"))
        // The payload starts with the length of DOMAIN as a four-byte big-endian prefix.
        assertArrayEquals(byteArrayOf(0, 0, 0, RegistrationV2.DOMAIN.length.toByte()), payload.copyOf(4))
    }
}
