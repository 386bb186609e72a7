/*
 * Checks how RelayApiClient recovers from relay errors during authenticated calls and
 * registration. Tests use either the TestEnv relay or scripted, a loopback HttpServer that returns
 * canned replies in order and logs each request as method, path and a v2 marker. scripted points
 * the client at itself through the alremex.relay.url system property, so each call to it replaces
 * the relay for the rest of the test. tearDown stops every scripted server before stopping
 * TestEnv.
 */
package com.alremex.smsforwarder.relay

import android.app.Application
import android.content.Context
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayApiClientRulesTest {
    private lateinit var app: Application
    private lateinit var store: DeviceIdentityStore
    private lateinit var client: RelayApiClient
    private val peer = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    /**
     * Stop actions for the scripted servers, run in tearDown.
     */
    private val stops = mutableListOf<() -> Unit>()

    @Before fun setUp() {
        app = TestEnv.start()
        store = DeviceIdentityStore(app)
        store.getOrCreate()
        client = RelayApiClient(store)
    }

    @After fun tearDown() {
        stops.forEach { it() }
        TestEnv.stop()
    }

    /** A relay that answers each request with the next scripted reply, recording what it was asked. */
    private fun scripted(vararg replies: Pair<Int, String>): MutableList<String> {
        val queue = ArrayDeque(replies.toList())
        val seen = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            // A request is marked v2 when its JSON body has registrationVersion, and an empty body
            // is read as {}.
            seen += "${exchange.requestMethod} ${exchange.requestURI.path} " +
                (if (JSONObject(body.ifBlank { "{}" }).has("registrationVersion")) "v2" else "")
            // Each request takes the next reply in order.
            val (status, text) = queue.removeFirst()
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        stops += { server.stop(0) }
        System.setProperty("alremex.relay.url", "http://127.0.0.1:${server.address.port}")
        return seen
    }

    /**
     * A valid challenge reply: 43 characters, expiring 60 seconds after it is built.
     */
    private val challenge get() =
        200 to JSONObject().put("challenge", "c".repeat(43)).put("expiresAt", System.currentTimeMillis() + 60_000).toString()

    @Test
    fun unauthorizedCallReRegistersAndRetriesOnce() {
        TestEnv.startRelay()
        client.ensureRegistered()
        // A relay that lost this device answers 401 unauthorized; the client registers again and retries.
        TestEnv.startRelay()
        // A fresh relay does not know the device, yet the call still returns a status because the
        // client registers again and retries.
        assertEquals(RelayPairingStatus(false, false, false), client.pairingStatus(peer))

        val notRetried = scripted(401 to """{"error":"invalid_token"}""", 403 to """{"error":"unauthorized"}""")
        // A 401 invalid_token is thrown without re-registering, and so is a 403, one request each.
        assertEquals(401, assertThrows(RelayApiClient.RelayApiException::class.java) { client.pairingStatus(peer) }.status)
        assertEquals(403, assertThrows(RelayApiClient.RelayApiException::class.java) { client.pairingStatus(peer) }.status)
        assertEquals(2, notRetried.size)
        // A failure of the retry itself reaches the caller.
        val retried = scripted(401 to """{"error":"unauthorized"}""", challenge, 201 to "{}", 401 to """{"error":"unauthorized"}""")
        assertEquals("unauthorized", assertThrows(RelayApiClient.RelayApiException::class.java) { client.pairingStatus(peer) }.code)
        // Sequence: the 401 unauthorized, then the v2 challenge and registration, then one retry
        // whose 401 is thrown, with no second retry.
        assertEquals(listOf("GET /api/devices/pairing-status ", "POST /api/devices/register/challenge v2",
            "POST /api/devices/register v2", "GET /api/devices/pairing-status "), retried)
    }

    @Test
    fun alreadyRegisteredFallsBackToLegacyRegistration() {
        TestEnv.startRelay()
        client.ensureRegistered()
        // With the local flag lost, the v2 challenge is refused as already registered and the
        // legacy call with the same token succeeds.
        app.getSharedPreferences("device_identity", Context.MODE_PRIVATE).edit().putBoolean("relay_registered", false).commit()
        client.register()
        assertTrue(store.isRelayRegistered())

        app.getSharedPreferences("device_identity", Context.MODE_PRIVATE).edit().putBoolean("relay_registered", false).commit()
        // A 409 already_registered at the v2 register step is followed by the legacy register
        // call, with no registrationVersion.
        val atRegister = scripted(challenge, 409 to """{"error":"already_registered"}""", 200 to "{}")
        client.register()
        assertEquals(listOf("POST /api/devices/register/challenge v2", "POST /api/devices/register v2",
            "POST /api/devices/register "), atRegister)
        // The code is read from "error" first and from "code" only when "error" is absent.
        app.getSharedPreferences("device_identity", Context.MODE_PRIVATE).edit().putBoolean("relay_registered", false).commit()
        // A code field of already_registered in the challenge's 409 also falls back, for two
        // requests in all.
        val byCode = scripted(409 to """{"code":"already_registered"}""", 200 to "{}")
        client.register()
        assertEquals(2, byCode.size)
        app.getSharedPreferences("device_identity", Context.MODE_PRIVATE).edit().putBoolean("relay_registered", false).commit()
        // When both fields are present, "error" wins, so this 409 reads as conflict and is thrown.
        // The next call gets a 502 with a non-JSON body, reported as relay_error.
        scripted(409 to """{"error":"conflict","code":"already_registered"}""", 502 to "<html>")
        assertEquals("conflict", assertThrows(RelayApiClient.RelayApiException::class.java) { client.register() }.code)
        assertEquals("relay_error", assertThrows(RelayApiClient.RelayApiException::class.java) { client.register() }.code)
        // Failed registrations leave the local flag false.
        assertFalse(store.isRelayRegistered())
    }
}
