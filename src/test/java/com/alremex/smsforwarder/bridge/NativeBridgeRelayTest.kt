package com.alremex.smsforwarder.bridge

import android.app.Application
import com.alremex.smsforwarder.RelayPeer
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RelayServer

/** The bridge's device and pairing jobs against the relay stand-in, as WebViewActivity registers the bridge. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeRelayTest {
    private lateinit var app: Application
    private lateinit var relay: RelayServer
    private lateinit var bridge: NativeBridge

    @Before
    fun setUp() {
        app = TestEnv.start()
        relay = RelayServer().start()
        System.setProperty("alremex.relay.url", relay.url)
        bridge = NativeBridge(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("alremex.relay.url")
        relay.stop()
        TestEnv.stop()
    }

    private fun json(value: String) = JSONObject(value)

    private fun token() = DeviceIdentityStore(app).getOrCreateRelayToken()

    /** A call as this device with the token it holds now. */
    private fun asSelf(method: String, path: String, token: String = token()): JSONObject {
        val id = DeviceIdentityStore(app).deviceId
        return RelayPeer.call(relay.url, method, "$path${if ('?' in path) '&' else '?'}deviceId=$id", token)
    }

    @Test
    fun registrationAndReEnrollmentKeepTheRelayAndDeviceInStep() {
        assertEquals(false, json(bridge.getRelayStatus()).getBoolean("registered"))
        val status = json(bridge.getAgentStatus())
        assertEquals(true, status.getBoolean("relayRegistered"))
        assertEquals("v2", status.getString("identityRegistrationVersion"))
        assertEquals(true, json(bridge.getRelayStatus()).getBoolean("registered"))
        // Registering again with the same credential is accepted.
        assertEquals(true, json(bridge.registerRelay()).getBoolean("ok"))

        val first = token()
        assertEquals(true, json(bridge.reEnrollRelay()).getBoolean("ok"))
        val rotated = token()
        assertNotEquals(first, rotated)
        assertEquals(401, runCatching { asSelf("GET", "/api/messages", first) }
            .exceptionOrNull().let { (it as RelayPeer.Rejected).status })
        asSelf("GET", "/api/messages", rotated)

        // With its credential lost, the device proves its key and gets a new one from the relay.
        assertTrue(File(app.filesDir, "relay-device-token.bin").delete())
        assertEquals(true, json(bridge.reEnrollRelay()).getBoolean("ok"))
        assertNotEquals(rotated, token())
        asSelf("GET", "/api/messages")
    }
}
