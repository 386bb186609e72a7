package com.alremex.smsforwarder.sms

import android.app.Application
import android.content.Intent
import android.provider.Telephony
import com.alremex.smsforwarder.RelayPeer
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.bridge.NativeBridge
import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.crypto.SmsE2ee
import com.alremex.smsforwarder.forwarding.ForwardingDestination
import com.alremex.smsforwarder.forwarding.ForwardingDestinationType
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.ForwardingJobStatus
import com.alremex.smsforwarder.forwarding.ForwardingRule
import com.alremex.smsforwarder.forwarding.ForwardingRuleRepository
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.forwarding.ForwardingTemplateMode
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RelayServer

/** An SMS as the system delivers it, through the app's queue, history and rules to a paired peer on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class IncomingSmsPathTest {
    private lateinit var app: Application
    private lateinit var relay: RelayServer
    private lateinit var bridge: NativeBridge
    private lateinit var peer: RelayPeer

    @Before
    fun setUp() {
        app = TestEnv.start()
        relay = TestEnv.startRelay()
        bridge = NativeBridge(app)
        bridge.getAgentStatus()
        // A peer paired both ways on the relay, and trusted here.
        peer = RelayPeer(relay.url).apply { register() }
        // The peer's fingerprint is supplied with its payload so the pairing can be approved.
        bridge.approvePairing(peer.legacyPayload(), PairingPayloadCodec.fingerprint(peer.publicKey))
        peer.api("POST", "/api/devices/pair", JSONObject().put("recipientDeviceId", bridge.deviceId()))
    }

    @After
    fun tearDown() {
        TestEnv.stop()
    }

    /**
     * This device's id is read from the agent status JSON.
     */
    private fun NativeBridge.deviceId() = JSONObject(getAgentStatus()).getString("deviceId")

    /** A GSM SMS-DELIVER PDU in UCS-2, carrying part [seq] of [total] of one concatenated message. */
    private fun pdu(sender: String, text: String, seq: Int, total: Int): ByteArray {
        // The address uses swapped semi-octets, padded with F for an odd digit count: 01011112222
        // becomes 10 10 11 21 22 F2.
        val address = (sender + "F".repeat(sender.length % 2)).chunked(2).joinToString("") { it.reversed() }
        // The user-data header is a concatenation element (05 00 03) with reference 0x2A, then
        // total and sequence, followed by the text as UCS-2 big-endian hex.
        val userData = "050003" + "2A%02X%02X".format(total, seq) +
            text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
        // 00 means no service-centre address; 44 sets the user-data-header indicator; the length
        // counts digits, with type 81. 0008 is PID 0 with UCS-2 coding, then a fixed timestamp and
        // the user-data length in octets.
        val hex = "0044%02X81".format(sender.length) + address + "0008" + "52216150030000" +
            "%02X".format(userData.length / 2) + userData
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** Broadcasts SMS_RECEIVED; the receiver queues on its own thread, so this waits for it, then runs the work. */
    private fun receive(vararg parts: String) {
        // Parts are numbered from 1 and share one total, so the receiver can join them.
        val pdus = parts.mapIndexed { index, text -> pdu("01011112222", text, index + 1, parts.size) }
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toTypedArray<Any>())
                .putExtra("format", "3gpp"),
        )
        // Polls up to 200 times, 25 ms apart, until the receive diagnostic shows
        // SMS_RECEIVE_QUEUED, then runs the work once more so the queued message is processed.
        repeat(200) {
            TestEnv.runWork()
            if (MessageReceiveDiagnosticStore.recent(app).any { it.endsWith("SMS_RECEIVE_QUEUED") }) return TestEnv.runWork()
            Thread.sleep(25)
        }
        fail("SMS not queued")
    }

    private fun peerInbox(): List<String> {
        val envelopes = peer.api("GET", "/api/messages").getJSONArray("envelopes")
        return (0 until envelopes.length()).map { envelopes.getJSONObject(it) }.map {
            val envelope = EncryptedMessageEnvelope(
                it.getInt("protocolVersion"), it.getString("messageId"), it.getString("senderDeviceId"),
                it.getString("recipientDeviceId"), it.getString("ciphertext"), it.getLong("createdAtMillis"),
            )
            // Decryption uses the peer's keys, so only envelopes really addressed to it read back.
            SmsE2ee(peer).decrypt(envelope).body
        }
    }

    @Test
    fun twoPartSmsIsKeptEncryptedAndReachesThePairedPeerRendered() {
        // The keyword appears only in the second part, so the match proves the parts are joined
        // before the rules run.
        ForwardingRuleRepository(app).saveRule(
            ForwardingRule(
                name = "to tablet",
                enabled = true,
                keywords = listOf("part two"),
                destinations = listOf(ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, peer.deviceId)),
                template = ForwardingTemplate(ForwardingTemplateMode.PREFIX_SUFFIX, prefix = "[{발신자}] "),
            )
        )
        receive("part one, ", "part two")

        val history = HistoryStore(app).use { it.list() }.single()
        assertEquals("01011112222" to "part one, part two", history.sender to history.body)
        val stored = HistoryStore(app).use { store ->
            store.readableDatabase.rawQuery("SELECT content FROM history", null).use { it.moveToFirst(); it.getBlob(0) }
        }
        // The stored content blob must not contain the plaintext.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("part"))
        assertEquals(ForwardingJobStatus.RELAYED, ForwardingJobRepository(app).getJobsForHistory(history.messageId).single().status)
        // The prefix placeholder is filled with the sender number before the text is relayed.
        assertEquals(listOf("[01011112222] part one, part two"), peerInbox())
    }

    @Test
    fun aMessageNoRuleMatchesEndsNotForwarded() {
        receive("hello")
        // A message that matches no rule ends NOT_FORWARDED, and nothing is relayed.
        assertEquals("NOT_FORWARDED", HistoryStore(app).use { it.list() }.single().deliveryStatus)
        assertEquals(emptyList<String>(), peerInbox())
    }

    @Test
    fun bridgeTestMessageAndHistoryResendReachThePeer() {
        val sent = JSONObject(bridge.sendTestMessage("ping", peer.deviceId))
        val resent = JSONObject(bridge.resendHistoryMessage(sent.getString("messageId"), peer.deviceId))
        assertEquals(peer.deviceId, resent.getString("recipientDeviceId"))
        assertEquals(listOf("ping", "ping"), peerInbox())
        // Sending to this device itself, or resending an unknown history id, returns an error code
        // in the JSON instead of throwing.
        assertEquals("test_message_send_failed", JSONObject(bridge.sendTestMessage("ping", bridge.deviceId())).getString("error"))
        assertEquals("history_resend_failed", JSONObject(bridge.resendHistoryMessage("missing", peer.deviceId)).getString("error"))
    }
}
