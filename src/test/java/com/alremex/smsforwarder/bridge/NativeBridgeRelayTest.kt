package com.alremex.smsforwarder.bridge

import android.app.Application
import com.alremex.smsforwarder.RelayPeer
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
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
        relay = TestEnv.startRelay()
        bridge = NativeBridge(app)
    }

    @After
    fun tearDown() {
        TestEnv.stop()
    }

    private fun json(value: String) = JSONObject(value)

    /**
     * Reads the token the store holds at call time, so calls before and after re-enrollment see
     * different values.
     */
    private fun token() = DeviceIdentityStore(app).getOrCreateRelayToken()

    /** A call as this device with the token it holds now. */
    private fun asSelf(method: String, path: String, token: String = token()): JSONObject {
        val id = DeviceIdentityStore(app).deviceId
        // Like RelayPeer.api, this adds deviceId with "&" when the path already has a query
        // string, and "?" otherwise.
        return RelayPeer.call(relay.url, method, "$path${if ('?' in path) '&' else '?'}deviceId=$id", token)
    }

    @Test
    fun registrationAndReEnrollmentKeepTheRelayAndDeviceInStep() {
        // A new device is not yet registered; the getAgentStatus() call below registers it with
        // the v2 scheme.
        assertEquals(false, json(bridge.getRelayStatus()).getBoolean("registered"))
        val status = json(bridge.getAgentStatus())
        assertEquals(true, status.getBoolean("relayRegistered"))
        assertEquals("v2", status.getString("identityRegistrationVersion"))
        assertEquals(true, json(bridge.getRelayStatus()).getBoolean("registered"))
        // Registering again with the same credential is accepted.
        assertEquals(true, json(bridge.registerRelay()).getBoolean("ok"))

        val first = token()
        // Re-enrollment while the token file still exists swaps in a new token.
        assertEquals(true, json(bridge.reEnrollRelay()).getBoolean("ok"))
        val rotated = token()
        assertNotEquals(first, rotated)
        // After rotation the relay refuses the old token with 401, while the new one on the next
        // line is accepted.
        assertEquals(401, runCatching { asSelf("GET", "/api/messages", first) }
            .exceptionOrNull().let { (it as RelayPeer.Rejected).status })
        asSelf("GET", "/api/messages", rotated)

        // With its credential lost, the device proves its key and gets a new one from the relay.
        assertTrue(File(app.filesDir, "relay-device-token.bin").delete())
        assertEquals(true, json(bridge.reEnrollRelay()).getBoolean("ok"))
        assertNotEquals(rotated, token())
        asSelf("GET", "/api/messages")
    }

    @Test
    fun pairingPayloadsAndTheirScan() {
        val payload = json(bridge.createPairingPayload())
        val parsed = PairingPayloadCodec.parse(payload.getString("payload"))
        // The mutual payload from createPairingPayload carries protocol version 3, and the legacy
        // one carries version 1.
        assertEquals(3, parsed.protocolVersion)
        assertEquals(payload.getString("deviceId"), parsed.deviceId)
        assertEquals(1, PairingPayloadCodec.parse(json(bridge.createLegacyPairingPayload()).getString("payload")).protocolVersion)

        val peer = RelayPeer(relay.url)
        val scan = json(bridge.submitPairingScan(peer.mutualPayload()))
        assertEquals(peer.deviceId, scan.getString("deviceId"))
        assertEquals(PairingPayloadCodec.fingerprint(peer.publicKey), scan.getString("fingerprint"))
        // A payload with a bad body gets a fixed error code rather than an exception.
        assertEquals("invalid_pairing_payload", json(bridge.submitPairingScan("ALREMEX-PAIR|1|x")).getString("error"))
    }

    @Test
    fun approvingAVersion3PeerAsksTheRelayForAMutualPairing() {
        // Registers this device first, so the relay knows both sides before pairing.
        bridge.getAgentStatus()
        val peer = RelayPeer(relay.url).apply { register() }
        val fingerprint = PairingPayloadCodec.fingerprint(peer.publicKey)
        // A fingerprint that does not match the peer's key ("0000") fails approval.
        assertEquals("pairing_approval_failed", json(bridge.approvePairing(peer.mutualPayload(), "0000")).getString("error"))

        val approved = json(bridge.approvePairing(peer.mutualPayload(), fingerprint))
        assertEquals(true, approved.getBoolean("pairingPending"))
        // A version-3 approval stays pending and returns a six-digit short authentication string
        // for the users to compare.
        assertTrue(approved.getString("sas").matches(Regex("[0-9]{6}")))
        // The peer takes the invitation in and acknowledges it, which completes the pair both ways.
        val invitation = peer.api("GET", "/api/devices/mutual-pairings").getJSONArray("pairings").getJSONObject(0)
        assertEquals(DeviceIdentityStore(app).deviceId, invitation.getString("peerDeviceId"))
        peer.api("POST", "/api/devices/mutual-pairings/ack", invitation)
        val status = json(bridge.getPairingStatus(peer.deviceId))
        assertEquals(true, status.getBoolean("outboundPaired") && status.getBoolean("inboundPaired"))
    }

    @Test
    fun approvingAVersion1PeerPairsOneWayAndPairRelayDeviceRepeatsIt() {
        bridge.getAgentStatus()
        val peer = RelayPeer(relay.url).apply { register() }
        val approved = json(bridge.approvePairing(peer.legacyPayload(), PairingPayloadCodec.fingerprint(peer.publicKey)))
        assertEquals(false, approved.getBoolean("pairingPending"))
        assertTrue(approved.isNull("sas"))
        var status = json(bridge.getPairingStatus(peer.deviceId))
        // A version-1 approval pairs this device to the peer (outbound) but not the reverse.
        assertEquals(listOf(true, false, true), listOf("outboundPaired", "inboundPaired", "peerRegistered").map(status::getBoolean))

        // The peer pairs toward this device on its own, which sets inboundPaired.
        peer.api("POST", "/api/devices/pair", JSONObject().put("recipientDeviceId", DeviceIdentityStore(app).deviceId))
        assertEquals(true, json(bridge.getPairingStatus(peer.deviceId)).getBoolean("inboundPaired"))
        assertEquals(true, json(bridge.pairRelayDevice(peer.deviceId)).getBoolean("paired"))
        bridge.revokeDevice(peer.deviceId)
        // After revocation the relay pairing can no longer be redone.
        assertEquals("relay_pairing_failed", json(bridge.pairRelayDevice(peer.deviceId)).getString("error"))
        // An id that is not a UUID makes the status call fail with an error code.
        assertEquals("pairing_status_unavailable", json(bridge.getPairingStatus("not-a-uuid")).getString("error"))
    }

    @Test
    fun listTrustedDevicesTakesInAPendingMutualPairingThenAliasRevokeAndDelete() {
        bridge.getAgentStatus()
        val peer = RelayPeer(relay.url).apply { register() }
        // The peer scans this device's payload and asks the relay to pair.
        peer.api("POST", "/api/devices/pairing-requests", JSONObject()
            .put("inviterPayload", json(bridge.createPairingPayload()).getString("payload"))
            .put("requesterPayload", peer.mutualPayload()))
        // Listing trusted devices accepts the peer's pending mutual pairing, so the device comes
        // back as trusted and the relay's pending list empties.
        val device = json(bridge.listTrustedDevices()).getJSONArray("devices").getJSONObject(0)
        assertEquals(listOf(peer.deviceId, "trusted"), listOf(device.getString("deviceId"), device.getString("state")))
        assertEquals(0, asSelf("GET", "/api/devices/mutual-pairings").getJSONArray("pairings").length())
        assertEquals(true, json(bridge.getPairingStatus(peer.deviceId)).getBoolean("inboundPaired"))

        // The alias is trimmed before it is saved.
        assertEquals("Tablet", json(bridge.setTrustedDeviceAlias(peer.deviceId, " Tablet ")).getString("displayName"))
        // The uppercased id is refused, because the stored id does not match it exactly.
        assertEquals("device_alias_save_failed", json(bridge.setTrustedDeviceAlias(peer.deviceId.uppercase(), "x")).getString("error"))
        // A device still trusted cannot be deleted; it must be revoked first.
        assertEquals("device_delete_failed", json(bridge.deleteRevokedDevice(peer.deviceId)).getString("error"))
        assertEquals(true, json(bridge.revokeDevice(peer.deviceId)).getBoolean("relayUnpaired"))
        val status = json(bridge.getPairingStatus(peer.deviceId))
        assertEquals(false, status.getBoolean("outboundPaired") || status.getBoolean("inboundPaired"))
        assertEquals(true, json(bridge.deleteRevokedDevice(peer.deviceId)).getBoolean("ok"))
        assertEquals(0, json(bridge.listTrustedDevices()).getJSONArray("devices").length())
    }
}
