/*
 * Checks one full receive pass against the stub relay. This device registers, and a peer
 * registers, pairs with it and posts a chat payload encrypted for this device's public key.
 * Draining the scheduled receive work must then produce exactly one notification, which opens the
 * main activity with the peer's id as chatDeviceId. The relay queue must also be empty afterwards
 * and the diagnostic log must hold CHAT_ACKED. Together these show the message was acknowledged,
 * not only shown.
 */
package com.alremex.smsforwarder.chat

import android.app.Application
import android.app.NotificationManager
import com.alremex.smsforwarder.MainActivity
import com.alremex.smsforwarder.RelayPeer
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RelayServer

@RunWith(RobolectricTestRunner::class)
class ChatReceiveWorkerTest {
    private lateinit var app: Application
    private lateinit var relay: RelayServer

    @Before
    fun setUp() {
        app = TestEnv.start()
        relay = TestEnv.startRelay()
    }

    @After
    fun tearDown() {
        TestEnv.stop()
    }

    @Test
    fun aChatMessageFromAPairedPeerIsNotifiedAndAcknowledged() {
        val identity = DeviceIdentityStore(app)
        val self = identity.getOrCreate()
        // This device registers before the peer pairs with it. The same client is used at the end
        // to show that the relay holds nothing more for it.
        val api = RelayApiClient(identity).apply { ensureRegistered() }
        val peer = RelayPeer(relay.url).apply { register() }
        peer.api("POST", "/api/devices/pair", JSONObject().put("recipientDeviceId", self.deviceId))
        val messageId = UUID.randomUUID().toString()
        val payload = JSONObject().put("messageId", messageId).put("createdAt", System.currentTimeMillis()).put("text", "hi")
        // The envelope's fields are copied one by one into the body of the relay post, so a field
        // left out here would not reach the worker.
        val envelope = ChatE2ee(peer).encryptFor(self.deviceId, self.publicKey, payload)
        peer.api("POST", "/api/messages", JSONObject().put("protocolVersion", envelope.protocolVersion)
            .put("messageId", envelope.messageId).put("senderDeviceId", envelope.senderDeviceId)
            .put("recipientDeviceId", envelope.recipientDeviceId).put("ciphertext", envelope.ciphertext)
            .put("createdAtMillis", envelope.createdAtMillis))

        ChatReceiveScheduler.enqueueNow(app)
        // runWork drains the work just enqueued, so the assertions below see its finished effects.
        TestEnv.runWork()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(peer.deviceId, opened.getStringExtra("chatDeviceId"))
        // The queue being empty after the worker ran shows the message was acknowledged and
        // removed from the relay, not merely fetched.
        assertTrue(api.receiveAll().isEmpty())
        assertTrue("CHAT_ACKED" in RelayDiagnosticStore.recent(app))
    }
}
