// Stand-in for the relay server that relay/RelayApiClient.kt reaches at https://relay.example, a
// server this project does not hold. A small working replacement on 127.0.0.1 (the JDK's
// HttpServer), state in memory, serving only the endpoints the app's jobs call: registration v1
// and v2, re-enrollment (bearer token rotation and the device-key challenge), one-way pairing,
// mutual pairing requests with their pending invitations and ack, unpairing, pairing status, and
// messages (send, poll, ack). Tests start it on port 0 and point the client at `url` through the
// system property `alremex.relay.url`; `main` runs it alone on the port given.
package stubs

import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.identity.RegistrationV2
import com.alremex.smsforwarder.pairing.EnvelopeCapability
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import com.alremex.smsforwarder.relay.RelayEnvelopeRules
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RelayServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Device(val authPublicKey: String?, var token: String)
    private class Challenge(val deviceId: String, val authPublicKey: String, val expiresAt: Long)
    private class Stored(val envelope: JSONObject, val recipientDeviceId: String, val createdAtMillis: Long)
    private class Reply(val status: Int, val code: String) : Exception(code)

    private val devices = HashMap<String, Device>()
    private val registrationChallenges = HashMap<String, Challenge>()
    private val reEnrollChallenges = HashMap<String, Challenge>()
    /** One-way relay pairs as (from, to): `from` may send to `to`. */
    private val pairs = HashSet<Pair<String, String>>()
    /** Mutual invitations waiting for the inviter, keyed by the inviter's device id. */
    private val pendingMutual = HashMap<String, MutableList<JSONObject>>()
    /** Every message id ever accepted, so a resend is refused as a duplicate. */
    private val seenMessageIds = HashSet<String>()
    private val queued = LinkedHashMap<String, Stored>()
    private val random = SecureRandom()

    init {
        server.createContext("/") { exchange -> respond(exchange) }
    }

    fun start(): RelayServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, reply) = try {
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            synchronized(this) {
                route(exchange.requestMethod, exchange.requestURI.path, query, body,
                    exchange.requestHeaders.getFirst("Authorization"))
            }
        } catch (reply: Reply) {
            reply.status to JSONObject().put("error", reply.code)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "bad_request").put("message", error.message ?: "bad_request")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(
        method: String,
        path: String,
        query: Map<String, String>,
        body: JSONObject,
        authorization: String?,
    ): Pair<Int, JSONObject> {
        fun caller() = authenticate(query["deviceId"], authorization)
        return when {
            method == "POST" && path == "/api/devices/register/challenge" -> registrationChallenge(body)
            method == "POST" && path == "/api/devices/register" -> register(body)
            method == "POST" && path == "/api/devices/re-enroll" -> {
                val device = devices.getValue(caller())
                device.token = token(body.getString("newToken"))
                200 to JSONObject().put("token", device.token)
            }
            method == "POST" && path == "/api/devices/re-enroll/challenge" -> {
                val deviceId = body.getString("deviceId")
                val key = devices[deviceId]?.authPublicKey ?: throw Reply(404, "unknown_device")
                newChallenge(reEnrollChallenges, deviceId, key)
            }
            method == "POST" && path == "/api/devices/re-enroll/verify" -> reEnrollVerify(body)
            method == "POST" && path == "/api/devices/pair" -> {
                val self = caller()
                val peer = canonical(body.getString("recipientDeviceId"))
                if (peer == self) throw Reply(400, "invalid_recipient")
                pairs += self to peer
                200 to JSONObject().put("paired", true)
            }
            method == "POST" && path == "/api/devices/pairing-requests" -> pairingRequest(caller(), body)
            method == "GET" && path == "/api/devices/mutual-pairings" ->
                200 to JSONObject().put("pairings", JSONArray(pendingMutual[caller()].orEmpty()))
            method == "POST" && path == "/api/devices/mutual-pairings/ack" -> {
                val self = caller()
                val peer = canonical(body.getString("peerDeviceId"))
                val nonce = body.getString("inviteNonce")
                val removed = pendingMutual[self]?.removeIf {
                    it.getString("peerDeviceId") == peer && it.getString("inviteNonce") == nonce
                } ?: false
                if (!removed) throw Reply(404, "not_found")
                pairs += self to peer
                200 to JSONObject().put("acknowledged", true)
            }
            method == "DELETE" && path == "/api/devices/mutual-pairing" -> {
                val self = caller()
                val peer = canonical(query.getValue("recipientDeviceId"))
                pairs -= self to peer
                pairs -= peer to self
                pendingMutual[self]?.removeIf { it.getString("peerDeviceId") == peer }
                pendingMutual[peer]?.removeIf { it.getString("peerDeviceId") == self }
                200 to JSONObject().put("unpaired", true)
            }
            method == "GET" && path == "/api/devices/pairing-status" -> {
                val self = caller()
                val peer = canonical(query.getValue("recipientDeviceId"))
                200 to JSONObject()
                    .put("outboundPaired", (self to peer) in pairs)
                    .put("inboundPaired", (peer to self) in pairs)
                    .put("peerRegistered", peer in devices)
            }
            method == "POST" && path == "/api/messages" -> send(caller(), body)
            method == "GET" && path == "/api/messages" -> {
                val self = caller()
                // Envelopes past the relay's time window are dropped rather than handed out.
                val oldest = System.currentTimeMillis() - RelayEnvelopeRules.MESSAGE_TTL_MILLIS
                queued.values.removeIf { it.createdAtMillis < oldest }
                val envelopes = queued.values.filter { it.recipientDeviceId == self }.map { it.envelope }
                200 to JSONObject().put("envelopes", JSONArray(envelopes))
            }
            method == "POST" && path.startsWith("/api/messages/") && path.endsWith("/ack") -> {
                val self = caller()
                val messageId = canonical(path.removePrefix("/api/messages/").removeSuffix("/ack"))
                if (queued[messageId]?.recipientDeviceId != self) throw Reply(404, "not_found")
                queued.remove(messageId)
                200 to JSONObject().put("acknowledged", true)
            }
            else -> throw Reply(404, "not_found")
        }
    }

    private fun registrationChallenge(body: JSONObject): Pair<Int, JSONObject> {
        if (body.optInt("registrationVersion") != 2) throw Reply(400, "unsupported_registration_version")
        val deviceId = body.getString("deviceId")
        val key = derivedKey(deviceId, body.getString("deviceAuthPublicKey"))
        if (deviceId in devices) throw Reply(409, "already_registered")
        return newChallenge(registrationChallenges, deviceId, key)
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = canonical(body.getString("deviceId"))
        val token = token(body.getString("token"))
        if (body.optInt("registrationVersion") == 2) {
            val key = derivedKey(deviceId, body.getString("deviceAuthPublicKey"))
            val challenge = body.getString("challenge")
            val issued = registrationChallenges.remove(challenge)
            if (issued == null || issued.deviceId != deviceId || issued.authPublicKey != key ||
                issued.expiresAt < System.currentTimeMillis()
            ) throw Reply(400, "invalid_challenge")
            if (deviceId in devices) throw Reply(409, "already_registered")
            val spki = EnvelopeCapability.canonicalDeviceAuthPublicKey(key)
            val payload = RegistrationV2.signaturePayload(deviceId, spki, challenge, token)
            if (!verify(key, payload, body.getString("signature"), "SHA256withECDSAinP1363Format")) {
                throw Reply(401, "invalid_signature")
            }
            devices[deviceId] = Device(key, token)
            return 201 to JSONObject().put("registered", true)
        }
        // Legacy registration: the same token again is accepted, another one is a conflict.
        devices[deviceId]?.let { existing ->
            if (existing.token != token) throw Reply(409, "already_registered")
            return 200 to JSONObject().put("registered", true)
        }
        val key = body.optString("deviceAuthPublicKey").ifEmpty { null }
            ?.also(EnvelopeCapability::canonicalDeviceAuthPublicKey)
        devices[deviceId] = Device(key, token)
        return 201 to JSONObject().put("registered", true)
    }

    private fun reEnrollVerify(body: JSONObject): Pair<Int, JSONObject> {
        val deviceId = body.getString("deviceId")
        val challenge = body.getString("challenge")
        val issued = reEnrollChallenges.remove(challenge)
        val device = devices[deviceId]
        if (issued == null || device == null || issued.deviceId != deviceId ||
            issued.authPublicKey != device.authPublicKey || issued.expiresAt < System.currentTimeMillis()
        ) throw Reply(401, "unauthorized")
        val message = "re-enroll\ndevice:$deviceId\nchallenge:$challenge".toByteArray(Charsets.UTF_8)
        if (!verify(issued.authPublicKey, message, body.getString("signature"), "SHA256withECDSA")) {
            throw Reply(401, "unauthorized")
        }
        device.token = randomToken(32)
        return 200 to JSONObject().put("token", device.token)
    }

    /**
     * The caller (the requester) answers a scanned mutual invitation: both payloads must be valid
     * version-3 payloads, the requester's naming the caller. The requester's side of the pair is
     * set now; the inviter's is set when it acknowledges the pending invitation.
     */
    private fun pairingRequest(self: String, body: JSONObject): Pair<Int, JSONObject> {
        val inviter = runCatching { PairingPayloadCodec.parse(body.getString("inviterPayload")) }
            .getOrElse { throw Reply(400, "invalid_pairing_payload") }
        val requester = runCatching { PairingPayloadCodec.parse(body.getString("requesterPayload")) }
            .getOrElse { throw Reply(400, "invalid_pairing_payload") }
        if (inviter.protocolVersion != 3 || requester.protocolVersion != 3) throw Reply(400, "invalid_pairing_payload")
        if (requester.deviceId != self || inviter.deviceId == self) throw Reply(403, "forbidden")
        val requestId = UUID.randomUUID().toString()
        val nonce = randomToken(24)
        val expiresAt = System.currentTimeMillis() + PairingPayloadCodec.PAIRING_WINDOW_MILLIS
        val sas = EnvelopeCapability.pairingSyncSasCode(
            requestId, requester.deviceId, inviter.deviceId, requester.publicKey, inviter.publicKey,
            nonce, expiresAt, requester.deviceAuthPublicKey!!, inviter.deviceAuthPublicKey!!,
        )
        val invitations = pendingMutual.getOrPut(inviter.deviceId) { mutableListOf() }
        invitations.removeIf { it.getString("peerDeviceId") == self }
        invitations += JSONObject().put("peerDeviceId", self)
            .put("payload", body.getString("requesterPayload")).put("inviteNonce", inviter.pairingNonce)
        pairs += self to inviter.deviceId
        return 200 to JSONObject()
            .put("requestId", requestId).put("requesterId", self).put("recipientId", inviter.deviceId)
            .put("requesterPublicKey", requester.publicKey).put("recipientPublicKey", inviter.publicKey)
            .put("nonce", nonce).put("expiresAt", expiresAt).put("sas", sas)
            .put("requesterFingerprint", PairingPayloadCodec.fingerprint(requester.publicKey))
            .put("recipientFingerprint", PairingPayloadCodec.fingerprint(inviter.publicKey))
            .put("status", "PENDING")
    }

    private fun send(self: String, body: JSONObject): Pair<Int, JSONObject> {
        val envelope = runCatching {
            EncryptedMessageEnvelope(
                body.getInt("protocolVersion"), body.getString("messageId"), body.getString("senderDeviceId"),
                body.getString("recipientDeviceId"), body.getString("ciphertext"), body.getLong("createdAtMillis"),
            ).also { RelayEnvelopeRules.validate(it, self) }
        }.getOrElse { throw Reply(400, "invalid_envelope") }
        val messageId = canonical(envelope.messageId)
        val recipient = canonical(envelope.recipientDeviceId)
        if (messageId in seenMessageIds) throw Reply(409, "duplicate_message_id")
        if (recipient !in devices) throw Reply(404, "unknown_recipient")
        if ((self to recipient) !in pairs) throw Reply(403, "not_paired")
        seenMessageIds += messageId
        queued[messageId] = Stored(JSONObject(body.toString()), recipient, envelope.createdAtMillis)
        return 202 to JSONObject().put("accepted", true).put("messageId", messageId)
    }

    private fun authenticate(deviceId: String?, authorization: String?): String {
        val device = deviceId?.let(devices::get)
        if (device == null || authorization != "Bearer ${device.token}") throw Reply(401, "unauthorized")
        return deviceId
    }

    private fun newChallenge(into: HashMap<String, Challenge>, deviceId: String, key: String): Pair<Int, JSONObject> {
        val challenge = randomToken(32)
        val expiresAt = System.currentTimeMillis() + CHALLENGE_TTL_MILLIS
        into[challenge] = Challenge(deviceId, key, expiresAt)
        return 200 to JSONObject().put("challenge", challenge).put("expiresAt", expiresAt)
    }

    /** The device-auth key must be canonical and the device id the one derived from it. */
    private fun derivedKey(deviceId: String, key: String): String {
        val spki = runCatching { EnvelopeCapability.canonicalDeviceAuthPublicKey(key) }
            .getOrElse { throw Reply(400, "invalid_device_auth_public_key") }
        if (RegistrationV2.deriveDeviceId(spki) != deviceId) throw Reply(400, "device_id_mismatch")
        return key
    }

    private fun verify(key: String, message: ByteArray, signature: String, algorithm: String): Boolean = runCatching {
        val publicKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(EnvelopeCapability.canonicalDeviceAuthPublicKey(key)),
        )
        Signature.getInstance(algorithm).run {
            initVerify(publicKey)
            update(message)
            verify(Base64.getUrlDecoder().decode(signature))
        }
    }.getOrDefault(false)

    private fun canonical(id: String): String = runCatching { UUID.fromString(id).toString() }
        .getOrNull()?.takeIf { it == id.lowercase() } ?: throw Reply(400, "invalid_device_id")

    private fun token(value: String): String =
        value.takeIf { TOKEN.matches(it) } ?: throw Reply(400, "invalid_token")

    private fun randomToken(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private companion object {
        const val CHALLENGE_TTL_MILLIS = 5 * 60_000L
        val TOKEN = Regex("[A-Za-z0-9_-]{43}")
    }
}

fun main(args: Array<String>) {
    val server = RelayServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Relay stand-in listening on ${server.url}")
}
