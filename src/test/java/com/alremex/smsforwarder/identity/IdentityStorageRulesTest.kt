/*
 * Pins down the storage rules that keep a device's identity and stored data bound to it. The
 * identity and relay token are never silently replaced, history and pending rows open only under
 * their own id, and backups refuse weak passwords and altered headers. Trusted-device approval,
 * aliasing, revoking and deleting are covered too. The identity tests tamper with the key file and
 * the identity preferences directly, then check how a fresh DeviceIdentityStore reacts.
 */
package com.alremex.smsforwarder.identity

import android.app.Application
import android.content.ContentValues
import android.content.Context
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.BackupCodec
import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.sms.Message
import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityStorageRulesTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() = TestEnv.stop()

    /**
     * The preferences holding the device id and registration version, which the identity tests
     * edit directly.
     */
    private val prefs get() = app.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    @Test
    fun identityIsNeverReplaced() {
        val first = DeviceIdentityStore(app).getOrCreate()
        assertEquals(first, DeviceIdentityStore(app).getOrCreate())
        assertEquals("v2", DeviceIdentityStore(app).registrationVersionLabel())
        val keyFile = File(app.filesDir, "device-identity.tink")
        val saved = keyFile.readBytes()
        assertTrue(keyFile.delete())
        // With the key file gone, getOrCreate throws rather than making a new identity, so a
        // device id never gets new keys.
        assertThrows(IllegalStateException::class.java) { DeviceIdentityStore(app).getOrCreate() }
        keyFile.writeBytes(saved)
        // A first run that stopped before its id commit left keys and no id: it resumes as the same identity.
        prefs.edit().clear().commit()
        assertEquals(first, DeviceIdentityStore(app).getOrCreate())
        // A registration version of 0 makes the stored identity count as pre-v2. It still loads,
        // but it may not sign v2 material.
        prefs.edit().putString("device_id", first.deviceId).putInt("registration_version", 0).commit()
        // An identity from before registration v2 may not sign v2 registrations or capabilities.
        val legacy = DeviceIdentityStore(app)
        assertEquals(first, legacy.getOrCreate())
        assertThrows(IllegalStateException::class.java) { legacy.signRegistrationV2("c", "t") }
        assertThrows(IllegalStateException::class.java) { legacy.signCapabilityManifest(byteArrayOf(1)) }
    }

    @Test
    fun relayTokenRotationAndRecovery() {
        val store = DeviceIdentityStore(app)
        // The relay token has a fixed length and stays the same across calls.
        val token = store.getOrCreateRelayToken()
        assertEquals(43, token.length)
        assertEquals(token, store.getOrCreateRelayToken())
        // Preparing a rotation twice returns the same pending token. The current token stays in
        // use until completeRelayTokenRotation swaps them.
        val pending = store.prepareRelayTokenRotation()
        assertEquals(pending, store.prepareRelayTokenRotation())
        assertEquals(token, store.getOrCreateRelayToken())
        store.completeRelayTokenRotation()
        assertEquals(pending, store.getOrCreateRelayToken())
        assertTrue(store.isRelayRegistered())
        assertNull(store.pendingRelayToken())
        // With nothing pending, completing a rotation throws, and a token of the wrong form cannot
        // be staged.
        assertThrows(IllegalStateException::class.java) { store.completeRelayTokenRotation() }
        assertThrows(IllegalArgumentException::class.java) { store.stageRelayTokenRotation("short") }

        // A crash between the renames leaves only the backup, which is restored rather than replaced.
        val current = File(app.filesDir, "relay-device-token.bin")
        assertTrue(current.renameTo(File(app.filesDir, "relay-device-token.previous.bin")))
        assertEquals(pending, store.getOrCreateRelayToken())
        // A registered device whose token is gone is not given a new one silently.
        assertTrue(current.delete())
        // While the device is marked registered, a missing token throws. Only after
        // clearRelayRegistration does a fresh, different token appear.
        assertThrows(IllegalStateException::class.java) { store.getOrCreateRelayToken() }
        store.clearRelayRegistration()
        assertNotEquals(pending, store.getOrCreateRelayToken())
    }

    @Test
    fun historyRowsOpenOnlyUnderTheirOwnId() {
        HistoryStore(app).use { store ->
            val message = Message(messageId = "m1", messageType = MessageType.MMS, sender = "010", text = "hi",
                timestampMillis = 5, source = MessageSource.MMS, subject = null)
            // Adding the same message id again returns false and keeps the first text.
            assertTrue(store.add("d", message))
            assertFalse(store.add("d", message.copy(text = "changed")))
            // The older add form stores an SMS source.
            assertTrue(store.add("d", "011", "old form", 6, messageId = "m2"))
            val listed = store.list().associateBy { it.messageId }
            assertEquals("hi" to null, listed.getValue("m1").body to listed.getValue("m1").subject)
            assertEquals(MessageSource.SMS, listed.getValue("m2").source)
            // Status sets differ between history rows and manual resends.
            assertTrue(store.updateStatus("m1", "NOT_FORWARDED"))
            assertFalse(store.updateStatus("missing", "RELAYED"))
            assertThrows(IllegalArgumentException::class.java) { store.updateStatus("m1", "FAILED") }
            assertTrue(store.recordManualResend("m1", "r1", "d2", "FAILED"))
            assertThrows(IllegalArgumentException::class.java) { store.recordManualResend("m1", "r2", "d2", "NOT_FORWARDED") }
            assertThrows(IllegalArgumentException::class.java) { store.updateManualResend("r1", "NOT_FORWARDED") }

            // Blank alternates are dropped before storing. A false flag is kept as false, while
            // fields never set read back as null.
            assertTrue(store.savePendingMessage(message.copy(senderAlternates = listOf("a", " "), rcsSenderAddressPresent = false)))
            val pending = store.pendingMessage("m1")!!
            assertEquals(listOf("a") to false, pending.senderAlternates to pending.rcsSenderAddressPresent)
            assertNull(pending.subject)
            assertNull(pending.rcsConversationTitlePresent)
            assertThrows(IllegalArgumentException::class.java) { store.savePendingMessage(message.copy(messageId = " ")) }

            // A content blob moved to another id no longer opens.
            val db = store.writableDatabase
            // The blob is copied unchanged to id m3, but it cannot be opened there. A history row
            // whose id is changed also makes list fail, so stored content is tied to its id.
            val blob = db.rawQuery("SELECT content FROM pending_sms WHERE message_id = ?", arrayOf("m1")).use { it.moveToFirst(); it.getBlob(0) }
            db.insert("pending_sms", null, ContentValues().apply { put("message_id", "m3"); put("content", blob) })
            assertThrows(Exception::class.java) { store.pendingMessage("m3") }
            db.execSQL("UPDATE history SET message_id = 'm4' WHERE message_id = 'm2'")
            assertThrows(Exception::class.java) { store.list() }
        }
    }

    @Test
    fun backupRefusesShortOrWrongPasswordsAndForeignHeaders() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        val message = HistoryMessage(id, "7c9e6679-7425-40de-944b-e07fc1f90ae7", 1, 2, "010", "본문", source = MessageSource.MMS)
        // An 11-character password is refused and a 12-character one is accepted. A message id
        // that is not a UUID is refused.
        assertThrows(IllegalArgumentException::class.java) { BackupCodec.encrypt(listOf(message), "elevenchars") }
        assertThrows(IllegalArgumentException::class.java) { BackupCodec.encrypt(listOf(message.copy(messageId = "m1")), "twelve chars") }
        // The backup holds two entries with the same id, and decrypting returns only the first.
        val backup = BackupCodec.encrypt(listOf(message, message.copy(body = "dup")), "twelve chars")
        assertEquals(listOf(message), BackupCodec.decrypt(JSONObject(backup.toString()), "twelve chars"))
        val wrong = assertThrows(IllegalArgumentException::class.java) { BackupCodec.decrypt(backup, "twelve charz") }
        val damaged = JSONObject(backup.toString()).put("iv", "AAAAAAAAAAAAAAAA")
        // A wrong password and a damaged iv produce the same error message, so the two cannot be
        // told apart from outside.
        assertEquals(wrong.message, assertThrows(IllegalArgumentException::class.java) { BackupCodec.decrypt(damaged, "twelve chars") }.message)
        // A changed version, iteration count, algorithm or createdAt is refused with a different
        // message than a failed decryption.
        listOf("version" to 2, "iterations" to 1_000, "algorithm" to "AES-128-GCM", "createdAt" to "yesterday").forEach { (key, value) ->
            val foreign = assertThrows(IllegalArgumentException::class.java) {
                BackupCodec.decrypt(JSONObject(backup.toString()).put(key, value), "twelve chars")
            }
            assertNotEquals(wrong.message, foreign.message)
        }
    }

    @Test
    fun trustedDevicesApproveRevokeDeleteAndAlias() {
        val store = DeviceIdentityStore(app)
        val identity = store.getOrCreate()
        val repository = TrustedDeviceRepository(AndroidPairingStorage(app))
        val now = 1_700_000_000_000L
        val v2 = PairingPayloadCodec.createV2(identity.deviceId, identity.publicKey, store.getOrCreateDeviceAuthPublicKey(),
            store::signCapabilityManifest, now)
        // A v2 payload signed with this device's capability manifest is approved with verified
        // capabilities. Approving the same payload again throws.
        val approved = repository.approve(v2, now)
        assertTrue(approved.capabilityVerified)
        assertThrows(IllegalStateException::class.java) { repository.approve(v2, now) }
        // A later legacy payload with the same key keeps the verified capabilities and the first approval time.
        val later = now + PairingPayloadCodec.PAIRING_WINDOW_MILLIS
        val v1 = repository.approve(PairingPayloadCodec.create(identity.deviceId, identity.publicKey, later), later)
        // The legacy approval keeps the earlier envelope versions [1, 2], the verification flag
        // and the first approval time.
        assertEquals(listOf(1, 2) to now, v1.supportedEnvelopeVersions to v1.createdAtMillis)
        assertTrue(v1.capabilityVerified)
        // The used nonce of the expired payload is dropped.
        assertFalse(AndroidPairingStorage(app).entries().keys.any { it.endsWith(v2.pairingNonce) })

        // Aliases are trimmed. A pipe, a newline or 65 characters is refused, a blank alias clears
        // the name, and an alias for an unknown device throws.
        repository.setAlias(identity.deviceId, "  Tablet ")
        assertEquals("Tablet", repository.findTrusted(identity.deviceId)!!.displayName)
        listOf("a|b", "x".repeat(65), "a\nb").forEach { alias ->
            assertThrows(IllegalArgumentException::class.java) { repository.setAlias(identity.deviceId, alias) }
        }
        repository.setAlias(identity.deviceId, " ")
        assertNull(repository.allDevices().single().displayName)
        assertThrows(IllegalArgumentException::class.java) { repository.setAlias("7c9e6679-7425-40de-944b-e07fc1f90ae7", "x") }

        // Only a revoked device may be deleted. Revoking records its time and hides it from
        // findTrusted, and revoking a deleted device throws.
        assertThrows(IllegalStateException::class.java) { repository.deleteRevoked(identity.deviceId) }
        val revoked = repository.revoke(identity.deviceId, later + 1)
        assertEquals(TrustState.REVOKED to later + 1, revoked.state to revoked.revokedAtMillis)
        assertNull(repository.findTrusted(identity.deviceId))
        repository.deleteRevoked(identity.deviceId)
        assertEquals(emptyList<Any>(), repository.allDevices())
        assertThrows(IllegalArgumentException::class.java) { repository.revoke(identity.deviceId) }
        // A mutual (version 3) payload carries the same verified capabilities as version 2.
        val mutual = repository.approve(PairingPayloadCodec.createMutual(identity.deviceId, identity.publicKey,
            store.getOrCreateDeviceAuthPublicKey(), store::signCapabilityManifest, later), later)
        assertEquals(listOf(1, 2) to true, mutual.supportedEnvelopeVersions to mutual.capabilityVerified)
    }
}
