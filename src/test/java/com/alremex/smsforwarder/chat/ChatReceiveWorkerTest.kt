package com.alremex.smsforwarder.chat

import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.RelayServer

@RunWith(RobolectricTestRunner::class)
class ChatReceiveWorkerTest {
    private lateinit var app: Application
    private lateinit var relay: RelayServer

    @Before
    fun setUp() {
        app = TestEnv.start()
        relay = RelayServer().start()
        System.setProperty("alremex.relay.url", relay.url)
    }

    @After
    fun tearDown() {
        System.clearProperty("alremex.relay.url")
        relay.stop()
        TestEnv.stop()
    }

    @Test
    fun aChatMessageFromAPairedPeerIsNotifiedAndAcknowledged() {
        val identity = DeviceIdentityStore(app)
        val self = identity.getOrCreate()
        val api = RelayApiClient(identity).apply { ensureRegistered() }
        val peer = RelayPeer(relay.url).apply { register() }
        peer.api("POST", "/api/devices/pair", JSONObject().put("recipientDeviceId", self.deviceId))
        val messageId = UUID.randomUUID().toString()
        val payload = JSONObject().put("messageId", messageId).put("createdAt", System.currentTimeMillis()).put("text", "hi")
        val envelope = ChatE2ee(peer).encryptFor(self.deviceId, self.publicKey, payload)
        peer.api("POST", "/api/messages", JSONObject().put("protocolVersion", envelope.protocolVersion)
            .put("messageId", envelope.messageId).put("senderDeviceId", envelope.senderDeviceId)
            .put("recipientDeviceId", envelope.recipientDeviceId).put("ciphertext", envelope.ciphertext)
            .put("createdAtMillis", envelope.createdAtMillis))

        // The work waits for a validated network, which Robolectric's default one is not.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        ChatReceiveScheduler.enqueueNow(app)
        TestEnv.runWork()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(peer.deviceId, opened.getStringExtra("chatDeviceId"))
        assertTrue(api.receiveAll().isEmpty())
        assertTrue("CHAT_ACKED" in RelayDiagnosticStore.recent(app))
    }
}
