/*
 * Talks to a relay service over HTTPS with JSON bodies. It registers this device, rotates its
 * bearer token, runs several pairing and pairing-sync flows, and sends, fetches and acknowledges
 * encrypted message envelopes. Most public operations go through authenticatedCall, which makes
 * sure the device is registered, attaches the current token, and on some credential failures
 * registers once more and retries once. Every request ends in call, which does the HTTP exchange
 * and turns non-2xx replies into RelayApiException. call also records the status of each messages
 * request in lastHttpStatus, which send reads afterwards for diagnostics. Log lines go both to the
 * diagnostic store and to Logcat, and they carry validity flags and allow-listed codes instead of
 * raw identifiers or server text.
 */
package com.alremex.smsforwarder.relay

import android.util.Base64
import android.util.Log
import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.EnvelopeCapability
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no tokens of its own: device ID, keys, bearer token, pending rotation and the registered
 * flag are all read from and written to the identity store on each use.
 */
class RelayApiClient(
    private val identity: DeviceIdentityStore
) {
    /**
     * Constants and pure helpers, mostly for turning values into log-safe text.
     */
    companion object {
        private const val BASE_URL = "https://relay.example"
        /** The system property `alremex.relay.url`, when set, points the client at another relay. */
        private val baseUrl: String get() = System.getProperty("alremex.relay.url") ?: BASE_URL
        /**
         * Source tags passed to send; only the test and history-resend tags cause extra
         * accepted/rejected diagnostic records.
         */
        const val SOURCE_AUTO_SMS = "AUTO_SMS"
        const val SOURCE_HISTORY_RESEND = "HISTORY_RESEND"
        const val SOURCE_TEST_MESSAGE = "TEST_MESSAGE"
        /**
         * Default source for send when the caller names none; it adds no extra diagnostic records.
         */
        private const val SOURCE_UNKNOWN = "UNKNOWN"
        private const val TAG = "SmsPushRelay"
        /**
         * Five minutes, used only by timestampValidity as the lower edge of the accepted
         * createdAtMillis window in bad-envelope logs.
         */
        private const val MESSAGE_TTL_MILLIS = 300_000L
        /**
         * Five minutes, added to the current time to build the expiresAt of a new pairing sync
         * request.
         */
        private const val PAIRING_SYNC_TTL_MILLIS = 300_000L
        /**
         * True only for 401 together with the exact code "unauthorized"; a 401 carrying
         * "relay_error" does not trigger re-registration. Used by authenticatedCall and reEnroll.
         */
        internal fun shouldReRegister(status: Int, code: String) =
            status == 401 && code == "unauthorized"

        /**
         * Logs say whether an ID is a well-formed UUID without printing it. Valid means it parses
         * and its canonical form equals the lowercased input, so uppercase canonical IDs pass
         * while short forms like "1-2-3-4-5" fail because the canonical string pads them. Null and
         * parse errors give "invalid".
         */
        private fun uuidValidity(value: String?) = if (value != null && runCatching {
                UUID.fromString(value).toString() == value.lowercase(Locale.ROOT)
            }.getOrDefault(false)
        ) "valid" else "invalid"

        /**
         * Valid only for a Number inside [now − 300000, now + 60000] with no fractional part. With
         * now = 1,000,000 the window is 700,000..1,060,000: 800000 passes, 800000.5 fails the
         * round-trip check, and 650000 is too old.
         */
        private fun timestampValidity(value: Any?, now: Long): String {
            val number = value as? Number ?: return "invalid"
            val millis = number.toLong()
            return if (millis in (now - MESSAGE_TTL_MILLIS)..(now + 60_000L) &&
                millis.toDouble() == number.toDouble()
            ) "valid" else "invalid"
        }

        /**
         * Lets a code into the log only if, after trimming, it starts with a lowercase letter and
         * has at most 80 characters from the allowed set. "already_registered" passes; "Bad
         * Request", an empty string or null become "redacted".
         */
        private fun safeDiagnosticValue(value: String?) = value?.trim().orEmpty().takeIf {
            Regex("""[a-z][a-z0-9_.:-]{0,79}""").matches(it)
        } ?: "redacted"
    }

    /**
     * Written by call only for /api/messages paths, right after the status is read and before the
     * body is parsed, so it holds the status of the latest messages request even when that request
     * then threw.
     */
    private var lastHttpStatus: Int? = null

    /**
     * Checks only the local flag; when it is set, no request is made here.
     */
    fun ensureRegistered() {
        if (!identity.isRelayRegistered()) register()
    }

    /**
     * Registers the current token with the relay, using Registration v2 when the identity is
     * marked for it and the legacy single request otherwise. The device is marked registered only
     * after that succeeds. Both failure paths log and rethrow. The device ID is read through
     * runCatching so that the start line can still be logged when reading it fails.
     */
    fun register() {
        val deviceId = runCatching { identity.deviceId }.getOrNull()
        info(
            "RELAY_REGISTER_START deviceId=${uuidValidity(deviceId)} " +
                "relayRegistered=${identity.isRelayRegistered()}"
        )
        // Stays false if obtaining the token throws, so the failure line shows whether token
        // creation was reached.
        var tokenPresent = false
        try {
            val token = identity.getOrCreateRelayToken()
            tokenPresent = token.isNotBlank()
            if (identity.isRegistrationV2Identity()) registerV2(token) else registerLegacy(token)
            // Reached only after the relay accepts, so a failed attempt leaves the registered flag
            // as it was.
            identity.markRelayRegistered()
            info(
                "RELAY_REGISTER_SUCCESS deviceId=${uuidValidity(identity.deviceId)} " +
                    "tokenPresent=$tokenPresent relayRegistered=${identity.isRelayRegistered()}"
            )
        } catch (exception: RelayApiException) {
            // Only the status and a sanitized code reach the log; the server's message is never
            // included.
            warn(
                "RELAY_REGISTER_FAILED HTTP_${exception.status} " +
                    "deviceId=${uuidValidity(deviceId)} " +
                    "tokenPresent=$tokenPresent relayRegistered=${identity.isRelayRegistered()} " +
                    "error_code=${safeDiagnosticValue(exception.code)} error_message=redacted"
            )
            throw exception
        } catch (exception: Exception) {
            // Non-HTTP failures such as I/O errors, JSON errors or failed checks are logged by
            // class name only.
            warn(
                "RELAY_REGISTER_FAILED HTTP_none " +
                    "deviceId=${uuidValidity(deviceId)} " +
                    "tokenPresent=$tokenPresent relayRegistered=${identity.isRelayRegistered()} " +
                    "error_type=${exception::class.simpleName ?: "exception"}"
            )
            throw exception
        }
    }

    /**
     * Challenge-response registration: first ask for a challenge for this ID and public key, then
     * send the challenge back signed together with the token. A 409 "already_registered" at either
     * step falls back to legacy registration with the same token. Failed checks throw
     * IllegalStateException with messages that do not contain "relay" or "credential", so
     * authenticatedCall does not retry them.
     */
    private fun registerV2(token: String) {
        val deviceId = identity.deviceId
        val publicKey = identity.getOrCreateDeviceAuthPublicKey()
        val challengeResponse = try {
            call(
                method = "POST",
                path = "/api/devices/register/challenge",
                body = JSONObject().put("registrationVersion", 2)
                    .put("deviceId", deviceId).put("deviceAuthPublicKey", publicKey)
            )
        } catch (exception: RelayApiException) {
            // The return skips the challenge steps after the legacy fallback succeeds; its
            // failures propagate.
            if (exception.status == 409 && exception.code == "already_registered") {
                registerLegacy(token)
                return
            }
            throw exception
        }
        // A missing field yields an empty string, which fails the 43-character URL-safe pattern on
        // the next line.
        val challenge = challengeResponse.optString("challenge")
        check(Regex("""[A-Za-z0-9_-]{43}""").matches(challenge)) {
            "Invalid Registration v2 challenge"
        }
        // A missing expiresAt defaults to 0 and is therefore treated as expired.
        check(challengeResponse.optLong("expiresAt", 0L) > System.currentTimeMillis()) {
            "Expired Registration v2 challenge"
        }
        // The signature covers both the challenge and the token being registered.
        val signature = identity.signRegistrationV2(challenge, token)
        try {
            call(
                method = "POST",
                path = "/api/devices/register",
                body = JSONObject()
                    .put("registrationVersion", 2).put("deviceId", deviceId)
                    .put("deviceAuthPublicKey", publicKey).put("challenge", challenge)
                    .put("signature", signature).put("token", token)
            )
        } catch (exception: RelayApiException) {
            // Any other status or code is rethrown as is.
            if (exception.status != 409 || exception.code != "already_registered") throw exception
            registerLegacy(token)
        }
    }

    /**
     * One unauthenticated POST that sends the ID, the token and the device-auth public key, with
     * no challenge step.
     */
    private fun registerLegacy(token: String) {
        call(
            method = "POST",
            path = "/api/devices/register",
            body = JSONObject().put("deviceId", identity.deviceId)
                .put("token", token)
                .put("deviceAuthPublicKey", identity.getOrCreateDeviceAuthPublicKey())
        )
    }

    /**
     * Rotates the bearer token. If no token can be read, device-key re-enrollment is used.
     * Otherwise the method registers, tolerating "already_registered", then either resubmits a
     * pending replacement or asks the re-enroll endpoint, authorized by the current token, to
     * accept the replacement. A 401 "unauthorized" at any point switches to device-key
     * re-enrollment.
     */
    fun reEnroll() {
        val registeredDeviceId = runCatching { identity.deviceId }.getOrNull()
        info("RELAY_REENROLL_START deviceId=${uuidValidity(registeredDeviceId)}")
        // Any failure to read or create the token becomes null here and selects the device-key
        // path.
        val currentToken = runCatching { identity.getOrCreateRelayToken() }.getOrNull()
        try {
            if (currentToken == null) {
                reEnrollWithDeviceAuth(registeredDeviceId)
                return
            }
            try {
                register()
            } catch (exception: RelayApiException) {
                // Only 409 "already_registered" is tolerated; every other registration failure
                // goes to the outer handlers.
                if (exception.status != 409 || exception.code != "already_registered") throw exception
            }
            // Reusing a pending replacement means a retry after an interrupted rotation offers the
            // same token rather than a new one.
            val pendingReplacementToken = identity.pendingRelayToken()
            val replacementToken = pendingReplacementToken
                ?: identity.prepareRelayTokenRotation()
            // Resubmission is attempted only for a token that was already pending; a freshly
            // prepared one goes straight to the re-enroll endpoint.
            if (pendingReplacementToken != null) {
                try {
                    // Re-submit a replacement token left pending by an earlier attempt.
                    call(
                        method = "POST",
                        path = "/api/devices/register",
                        body = JSONObject().put("deviceId", identity.deviceId)
                            .put("token", replacementToken)
                    )
                    identity.completeRelayTokenRotation()
                    info("RELAY_REENROLL_SUCCESS deviceId=${uuidValidity(registeredDeviceId)}")
                    return
                } catch (exception: RelayApiException) {
                    // A 400 or 409 means the resubmission was refused, and the code falls through
                    // to the re-enroll endpoint with the same replacement token; other statuses
                    // propagate.
                    if (exception.status !in setOf(400, 409)) throw exception
                }
            }
            // The current token is the bearer credential and the replacement goes in the body, so
            // the relay checks the old token before it accepts the new one.
            val response = call(
                method = "POST",
                path = "/api/devices/re-enroll?deviceId=${identity.deviceId}",
                token = currentToken,
                body = JSONObject().put("newToken", replacementToken)
            )
            val returnedToken = response.optString("token")
            // The relay must echo the replacement. A missing field gives "", which fails the
            // comparison, and the rotation is then not completed.
            if (returnedToken != replacementToken) {
                throw IllegalStateException(
                    "Relay re-enrollment response did not contain the replacement credential"
                )
            }
            identity.completeRelayTokenRotation()
            info("RELAY_REENROLL_SUCCESS deviceId=${uuidValidity(registeredDeviceId)}")
        } catch (exception: RelayApiException) {
            // An exception thrown inside this handler, including from reEnrollWithDeviceAuth, is
            // not caught by the sibling handler below and propagates directly.
            if (shouldReRegister(exception.status, exception.code)) {
                reEnrollWithDeviceAuth(registeredDeviceId)
            } else {
                warn(
                    "RELAY_REENROLL_FAILED HTTP_${exception.status} " +
                        "deviceId=${uuidValidity(registeredDeviceId)} " +
                        "error_code=${safeDiagnosticValue(exception.code)}"
                )
                throw exception
            }
        } catch (exception: Exception) {
            // Also covers the IllegalStateException from the echo check and any I/O or JSON error.
            warn(
                "RELAY_REENROLL_FAILED HTTP_none " +
                    "deviceId=${uuidValidity(registeredDeviceId)} " +
                    "error_type=${exception::class.simpleName ?: "exception"}"
            )
            throw exception
        }
    }

    /**
     * Re-enrolls without any bearer token by proving control of the device-auth key. It asks for a
     * challenge, signs it, sends ID, challenge and signature to the verify endpoint, and installs
     * the token the relay returns. The local token changes only after the returned token passes
     * the format check.
     */
    private fun reEnrollWithDeviceAuth(registeredDeviceId: String?) {
        info("RELAY_AUTH_REENROLL_START deviceId=${uuidValidity(registeredDeviceId)}")
        try {
            val challengeResponse = call(
                method = "POST",
                path = "/api/devices/re-enroll/challenge",
                body = JSONObject().put("deviceId", identity.deviceId)
            )
            val challenge = challengeResponse.optString("challenge")
            // An empty or malformed challenge stops the flow before anything is signed.
            check(challenge.matches(Regex("""[A-Za-z0-9_-]{43}"""))) {
                "Invalid Relay authentication challenge"
            }
            val signature = identity.signDeviceAuthChallenge(challenge)
            val response = call(
                method = "POST",
                path = "/api/devices/re-enroll/verify",
                body = JSONObject()
                    .put("deviceId", identity.deviceId)
                    .put("challenge", challenge)
                    .put("signature", signature)
            )
            val replacementToken = response.optString("token")
            // The replacement must be 43 characters from the URL-safe set; otherwise nothing is
            // staged.
            check(replacementToken.matches(Regex("""[A-Za-z0-9_-]{43}"""))) {
                "Relay re-enrollment response did not contain a valid replacement credential"
            }
            // Staging and then completing at once installs the relay-issued token through the same
            // rotation steps reEnroll uses.
            identity.stageRelayTokenRotation(replacementToken)
            identity.completeRelayTokenRotation()
            info("RELAY_AUTH_REENROLL_SUCCESS deviceId=${uuidValidity(registeredDeviceId)}")
        } catch (exception: RelayApiException) {
            warn(
                "RELAY_AUTH_REENROLL_FAILED HTTP_${exception.status} " +
                    "deviceId=${uuidValidity(registeredDeviceId)} " +
                    "error_code=${safeDiagnosticValue(exception.code)}"
            )
            throw exception
        } catch (exception: Exception) {
            warn(
                "RELAY_AUTH_REENROLL_FAILED HTTP_none " +
                    "deviceId=${uuidValidity(registeredDeviceId)} " +
                    "error_type=${exception::class.simpleName ?: "exception"}"
            )
            throw exception
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed ID before any request, and
     * the ID is sent in canonical lowercase form.
     */
    fun pair(recipientDeviceId: String) {
        authenticatedCall(
            method = "POST",
            path = "/api/devices/pair?deviceId=${identity.deviceId}",
            body = JSONObject().put("recipientDeviceId", UUID.fromString(recipientDeviceId).toString())
        )
    }

    fun mutualPair(inviterPayload: String, requesterPayload: String) {
        // Either payload longer than 4096 characters throws IllegalArgumentException before any
        // request.
        require(inviterPayload.length <= 4096 && requesterPayload.length <= 4096)
        authenticatedCall(
            method = "POST",
            path = "/api/devices/mutual-pairing?deviceId=${identity.deviceId}",
            body = JSONObject()
                .put("inviterPayload", inviterPayload)
                .put("requesterPayload", requesterPayload)
        )
    }

    /**
     * Same size limit as mutualPair. The relay's reply must contain every required pairing-request
     * field, or parsing throws.
     */
    fun requestMutualPairingApproval(inviterPayload: String, requesterPayload: String): PairingRequest {
        require(inviterPayload.length <= 4096 && requesterPayload.length <= 4096)
        val response = authenticatedCall(
            method = "POST",
            path = "/api/devices/pairing-requests?deviceId=${identity.deviceId}",
            body = JSONObject()
                .put("inviterPayload", inviterPayload)
                .put("requesterPayload", requesterPayload)
        )
        return response.toPairingRequest()
    }

    /**
     * Returns an empty list when the reply has no "requests" array.
     */
    fun pendingPairingRequests(): List<PairingRequest> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/pairing-requests?deviceId=${identity.deviceId}"
        )
        return response.pairingRequestList()
    }

    fun outgoingPairingRequests(): List<PairingRequest> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/pairing-requests/outgoing?deviceId=${identity.deviceId}"
        )
        return response.pairingRequestList()
    }

    /**
     * Approves a request only if it is addressed to this device's ID and public key. A failed
     * check throws IllegalStateException before anything is signed or sent. The signed bytes use
     * operation "approve" and are signed with the capability-manifest key, while pairing sync uses
     * the device-auth key; only the request ID, the SAS and the signature are sent.
     */
    fun approvePairingRequest(request: PairingRequest) {
        val self = identity.getOrCreate()
        check(self.deviceId == request.recipientId && self.publicKey == request.recipientPublicKey)
        val signedBytes = EnvelopeCapability.pairingSyncSigningBytes(
            operation = "approve",
            requestId = request.requestId,
            requesterId = request.requesterId,
            recipientId = request.recipientId,
            requesterPublicKey = request.requesterPublicKey,
            recipientPublicKey = request.recipientPublicKey,
            nonce = request.nonce,
            expiresAtMillis = request.expiresAt
        )
        authenticatedCall(
            method = "POST",
            path = "/api/devices/pairing-requests/approve?deviceId=${self.deviceId}",
            body = JSONObject()
                .put("requestId", request.requestId)
                .put("sas", request.sas)
                .put("signature", identity.signCapabilityManifest(signedBytes))
        )
    }

    /**
     * Canonicalizes the ID; a malformed one throws before any request.
     */
    fun rejectPairingRequest(requestId: String) {
        authenticatedCall(
            method = "POST",
            path = "/api/devices/pairing-requests/reject?deviceId=${identity.deviceId}",
            body = JSONObject().put("requestId", UUID.fromString(requestId).toString())
        )
    }

    /**
     * Each entry must have peerDeviceId, payload and inviteNonce; one incomplete entry makes the
     * whole call throw.
     */
    fun pendingMutualPairings(): List<MutualPairingPending> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/mutual-pairings?deviceId=${identity.deviceId}"
        )
        val pairings = response.optJSONArray("pairings") ?: JSONArray()
        return buildList {
            for (index in 0 until pairings.length()) {
                val pairing = pairings.getJSONObject(index)
                add(MutualPairingPending(
                    peerDeviceId = pairing.getString("peerDeviceId"),
                    payload = pairing.getString("payload"),
                    inviteNonce = pairing.getString("inviteNonce")
                ))
            }
        }
    }

    /**
     * Creates a signed pairing sync request. It first makes sure Registration v2 exists, then
     * validates the recipient, builds fresh request ID, nonce and expiry, and signs the canonical
     * "request" bytes with the device-auth key. Any failure, local or remote, is recorded as a
     * sync error and rethrown.
     */
    fun requestPairingSync(
        recipientDeviceId: String,
        recipientPublicKey: String
    ): PairingSyncRequest {
        return try {
            ensurePairingSyncDeviceAuth()
            val self = identity.getOrCreate()
            val recipientId = UUID.fromString(recipientDeviceId).toString()
            PairingPayloadCodec.validatePublicKey(recipientPublicKey)
            val requestId = UUID.randomUUID().toString()
            // A new SecureRandom is used on each call to fill the 24 nonce bytes.
            val nonceBytes = ByteArray(24).also(SecureRandom()::nextBytes)
            // 24 bytes encode to exactly 32 URL-safe characters, so no padding is produced either
            // way.
            val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // For example, a request made at 1,000,000 ms expires at 1,300,000 ms.
            val expiresAt = System.currentTimeMillis() + PAIRING_SYNC_TTL_MILLIS
            val signedBytes = EnvelopeCapability.pairingSyncSigningBytes(
                operation = "request",
                requestId = requestId,
                requesterId = self.deviceId,
                recipientId = recipientId,
                requesterPublicKey = self.publicKey,
                recipientPublicKey = recipientPublicKey,
                nonce = nonce,
                expiresAtMillis = expiresAt
            )
            // The recipient ID goes in the query as well as in the signed body.
            val response = authenticatedCall(
                method = "POST",
                path = "/api/devices/sync-requests?deviceId=${self.deviceId}" +
                    "&recipientDeviceId=$recipientId",
                body = JSONObject()
                    .put("requestId", requestId)
                    .put("requesterId", self.deviceId)
                    .put("recipientId", recipientId)
                    .put("requesterPublicKey", self.publicKey)
                    .put("recipientPublicKey", recipientPublicKey)
                    .put("nonce", nonce)
                    .put("expiresAt", expiresAt)
                    .put("signature", identity.signDeviceAuthMessage(signedBytes))
            )
            // The relay's reply, not the values built here, is what the caller receives.
            response.toPairingSyncRequest()
        } catch (exception: Exception) {
            ConnectionDiagnosticStore.recordSyncError(identity.diagnosticsContext, exception)
            throw exception
        }
    }

    /**
     * Incoming sync requests; an absent "requests" array gives an empty list, and an entry without
     * a required field makes the whole call throw.
     */
    fun pendingPairingSyncRequests(): List<PairingSyncRequest> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/sync-requests?deviceId=${identity.deviceId}"
        )
        val requests = response.optJSONArray("requests") ?: JSONArray()
        return buildList {
            for (index in 0 until requests.length()) {
                add(requests.getJSONObject(index).toPairingSyncRequest())
            }
        }
    }

    /**
     * Same parsing as pendingPairingSyncRequests, for requests this device sent.
     */
    fun outgoingPairingSyncRequests(): List<PairingSyncRequest> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/sync-requests/outgoing?deviceId=${identity.deviceId}"
        )
        val requests = response.optJSONArray("requests") ?: JSONArray()
        return buildList {
            for (index in 0 until requests.length()) {
                add(requests.getJSONObject(index).toPairingSyncRequest())
            }
        }
    }

    /**
     * Before signing, checks that the request is addressed to this device ID and public key. It
     * then signs the same field set with operation "approve" and returns every field to the relay
     * with the SAS. Failures are recorded as sync errors and rethrown.
     */
    fun approvePairingSync(request: PairingSyncRequest) {
        try {
            ensurePairingSyncDeviceAuth()
            val self = identity.getOrCreate()
            check(self.deviceId == request.recipientId) {
                "Pairing request is not addressed to this device"
            }
            check(self.publicKey == request.recipientPublicKey) {
                "Pairing request public key does not match this device"
            }
            val signedBytes = EnvelopeCapability.pairingSyncSigningBytes(
                operation = "approve",
                requestId = request.requestId,
                requesterId = request.requesterId,
                recipientId = request.recipientId,
                requesterPublicKey = request.requesterPublicKey,
                recipientPublicKey = request.recipientPublicKey,
                nonce = request.nonce,
                expiresAtMillis = request.expiresAt
            )
            authenticatedCall(
                method = "POST",
                path = "/api/devices/sync-requests/approve?deviceId=${self.deviceId}",
                body = JSONObject()
                    .put("requestId", request.requestId)
                    .put("requesterId", request.requesterId)
                    .put("recipientId", request.recipientId)
                    .put("requesterPublicKey", request.requesterPublicKey)
                    .put("recipientPublicKey", request.recipientPublicKey)
                    .put("nonce", request.nonce)
                    .put("expiresAt", request.expiresAt)
                    .put("sas", request.sas)
                    .put("signature", identity.signDeviceAuthMessage(signedBytes))
            )
        } catch (exception: Exception) {
            ConnectionDiagnosticStore.recordSyncError(identity.diagnosticsContext, exception)
            throw exception
        }
    }

    /**
     * Canonicalizes the ID before sending; failures, including a malformed ID, are recorded as
     * sync errors.
     */
    fun rejectPairingSync(requestId: String) {
        try {
            authenticatedCall(
                method = "POST",
                path = "/api/devices/sync-requests/reject?deviceId=${identity.deviceId}",
                body = JSONObject().put("requestId", UUID.fromString(requestId).toString())
            )
        } catch (exception: Exception) {
            ConnectionDiagnosticStore.recordSyncError(identity.diagnosticsContext, exception)
            throw exception
        }
    }

    /**
     * Makes sure the device-auth key exists before any registration that may send it.
     */
    private fun ensurePairingSyncDeviceAuth() {
        identity.getOrCreateDeviceAuthPublicKey()
        // A stored bearer credential is not enough: Registration v2 must exist too.
        if (identity.isRelayRegistered() &&
            identity.isRegistrationV2Identity()
        ) return
        // Reached when the local flag is unset or the identity is not marked for v2; register then
        // picks v2 or legacy from that same v2 marker.
        register()
    }

    /**
     * The fields read with getString/getLong are required and throw JSONException if absent. The
     * others default to "", and status defaults to "PENDING".
     */
    private fun JSONObject.toPairingSyncRequest() = PairingSyncRequest(
        requestId = getString("requestId"),
        requesterId = getString("requesterId"),
        recipientId = getString("recipientId"),
        requesterPublicKey = getString("requesterPublicKey"),
        recipientPublicKey = getString("recipientPublicKey"),
        nonce = getString("nonce"),
        expiresAt = getLong("expiresAt"),
        sas = optString("sas"),
        requesterFingerprint = optString("requesterFingerprint"),
        recipientFingerprint = optString("recipientFingerprint"),
        signature = optString("signature"),
        status = optString("status", "PENDING")
    )

    /**
     * Shared by both pairing-request list calls; an absent array gives an empty list.
     */
    private fun JSONObject.pairingRequestList(): List<PairingRequest> {
        val requests = optJSONArray("requests") ?: JSONArray()
        return buildList {
            for (index in 0 until requests.length()) {
                add(requests.getJSONObject(index).toPairingRequest())
            }
        }
    }

    /**
     * Same field rules as toPairingSyncRequest, but there is no signature field.
     */
    private fun JSONObject.toPairingRequest() = PairingRequest(
        requestId = getString("requestId"),
        requesterId = getString("requesterId"),
        recipientId = getString("recipientId"),
        requesterPublicKey = getString("requesterPublicKey"),
        recipientPublicKey = getString("recipientPublicKey"),
        nonce = getString("nonce"),
        expiresAt = getLong("expiresAt"),
        sas = optString("sas"),
        requesterFingerprint = optString("requesterFingerprint"),
        recipientFingerprint = optString("recipientFingerprint"),
        status = optString("status", "PENDING")
    )

    /**
     * The peer ID is canonicalized; the invite nonce is sent unchanged.
     */
    fun acknowledgeMutualPairing(peerDeviceId: String, inviteNonce: String) {
        authenticatedCall(
            method = "POST",
            path = "/api/devices/mutual-pairings/ack?deviceId=${identity.deviceId}",
            body = JSONObject()
                .put("peerDeviceId", UUID.fromString(peerDeviceId).toString())
                .put("inviteNonce", inviteNonce)
        )
    }

    /**
     * The canonical UUID is used as the path segment, so a malformed ID throws before any request.
     */
    fun unpair(recipientDeviceId: String) {
        authenticatedCall(
            method = "DELETE",
            path = "/api/devices/pair/${UUID.fromString(recipientDeviceId)}" +
                "?deviceId=${identity.deviceId}"
        )
    }

    /**
     * Same canonicalization as unpair, but the peer ID is sent as a query parameter.
     */
    fun unpairMutual(recipientDeviceId: String) {
        authenticatedCall(
            method = "DELETE",
            path = "/api/devices/mutual-pairing?deviceId=${identity.deviceId}" +
                "&recipientDeviceId=${UUID.fromString(recipientDeviceId)}"
        )
    }

    /**
     * Missing flags default to false, so an empty reply reads as not paired in either direction
     * and peer not registered.
     */
    fun pairingStatus(recipientDeviceId: String): RelayPairingStatus {
        val peerId = UUID.fromString(recipientDeviceId).toString()
        val response = authenticatedCall(
            method = "GET",
            path = "/api/devices/pairing-status?deviceId=${identity.deviceId}" +
                "&recipientDeviceId=$peerId"
        )
        return RelayPairingStatus(
            outboundPaired = response.optBoolean("outboundPaired", false),
            inboundPaired = response.optBoolean("inboundPaired", false),
            peerRegistered = response.optBoolean("peerRegistered", false)
        )
    }

    /**
     * Only the relay is told; the local registered flag is not changed here.
     */
    fun revokeDevice() {
        authenticatedCall(method = "DELETE", path = "/api/devices/register?deviceId=${identity.deviceId}")
    }

    /**
     * Uploads one envelope. It logs the start with validity flags and a case-insensitive check
     * that the sender matches this device, validates locally, then posts. For the test and
     * history-resend sources it records whether the relay accepted or rejected. Every failure is
     * also recorded as a push error and rethrown.
     */
    fun send(envelope: EncryptedMessageEnvelope, source: String = SOURCE_UNKNOWN) {
        try {
            val registrationDeviceId = identity.deviceId
            info(
                "source=$source RELAY_REQUEST_START protocolVersion=${envelope.protocolVersion} " +
                    "deviceId=${uuidValidity(registrationDeviceId)} " +
                    "registrationDeviceId=${uuidValidity(registrationDeviceId)} " +
                    "messageDeviceId=${uuidValidity(envelope.senderDeviceId)} " +
                    "deviceIdMatch=${registrationDeviceId.equals(envelope.senderDeviceId, ignoreCase = true)}"
            )
            // Runs before any network traffic, so an envelope that fails local validation is never
            // sent.
            RelayEnvelopeRules.validate(envelope, identity.deviceId)
            authenticatedCall(
                method = "POST",
                path = "/api/messages?deviceId=${identity.deviceId}",
                body = JSONObject()
                    .put("protocolVersion", envelope.protocolVersion)
                    .put("messageId", envelope.messageId)
                    .put("senderDeviceId", envelope.senderDeviceId)
                    .put("recipientDeviceId", envelope.recipientDeviceId)
                    .put("ciphertext", envelope.ciphertext)
                    .put("createdAtMillis", envelope.createdAtMillis),
                messageDiagnostic = "source=$source protocolVersion=${envelope.protocolVersion}"
            )
            if (source == SOURCE_TEST_MESSAGE) {
                // Set by call for this request because the path starts with /api/messages;
                // "HTTP_unknown" is used only while it is still null.
                val status = lastHttpStatus
                RelayDiagnosticStore.record(
                    identity.diagnosticsContext,
                    "CHAT_RELAY_ACCEPTED " +
                        "${status?.let { "HTTP_$it" } ?: "HTTP_unknown"} operation=send"
                )
                RelayDiagnosticStore.record(
                    identity.diagnosticsContext,
                    "CHAT_SEND_PENDING_ACK"
                )
            }
            if (source == SOURCE_HISTORY_RESEND) {
                val status = lastHttpStatus
                RelayDiagnosticStore.record(
                    identity.diagnosticsContext,
                    "HISTORY_RESEND_RELAY_ACCEPTED " +
                        "${status?.let { "HTTP_$it" } ?: "HTTP_unknown"} operation=send"
                )
            }
        } catch (exception: Exception) {
            // Non-HTTP failures skip the rejection records but still count as push errors below.
            if (source == SOURCE_TEST_MESSAGE && exception is RelayApiException) {
                RelayDiagnosticStore.record(
                    identity.diagnosticsContext,
                    "CHAT_RELAY_REJECTED HTTP_${exception.status} " +
                        "error_code=${safeDiagnosticValue(exception.code)} operation=send"
                )
            }
            if (source == SOURCE_HISTORY_RESEND && exception is RelayApiException) {
                RelayDiagnosticStore.record(
                    identity.diagnosticsContext,
                    "HISTORY_RESEND_RELAY_REJECTED HTTP_${exception.status} " +
                        "error_code=${safeDiagnosticValue(exception.code)} operation=send"
                )
            }
            ConnectionDiagnosticStore.recordPushError(identity.diagnosticsContext, exception)
            throw exception
        }
    }

    /**
     * Fetches one envelope wrapped in an "envelope" object and checks it as addressed to this
     * device; if that check throws, no envelope is returned.
     */
    fun receive(messageId: String): EncryptedMessageEnvelope {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/messages/${UUID.fromString(messageId)}" +
                "?deviceId=${identity.deviceId}"
        )
        val envelope = response.getJSONObject("envelope")
        return EncryptedMessageEnvelope(
            protocolVersion = envelope.getInt("protocolVersion"),
            messageId = envelope.getString("messageId"),
            senderDeviceId = envelope.getString("senderDeviceId"),
            recipientDeviceId = envelope.getString("recipientDeviceId"),
            ciphertext = envelope.getString("ciphertext"),
            createdAtMillis = envelope.getLong("createdAtMillis")
        ).also {
            RelayEnvelopeRules.validate(it, identity.deviceId, expectRecipient = true)
        }
    }

    /**
     * Builds every envelope from the "envelopes" array and checks each one. A missing field or a
     * failing check in any entry makes the whole call fail, so no partial list is returned.
     */
    fun receiveAll(): List<EncryptedMessageEnvelope> {
        val response = authenticatedCall(
            method = "GET",
            path = "/api/messages?deviceId=${identity.deviceId}"
        )
        val envelopes = response.optJSONArray("envelopes") ?: JSONArray()
        return buildList {
            for (index in 0 until envelopes.length()) {
                val e = envelopes.getJSONObject(index)
                val envelope = EncryptedMessageEnvelope(
                    protocolVersion = e.getInt("protocolVersion"),
                    messageId = e.getString("messageId"),
                    senderDeviceId = e.getString("senderDeviceId"),
                    recipientDeviceId = e.getString("recipientDeviceId"),
                    ciphertext = e.getString("ciphertext"),
                    createdAtMillis = e.getLong("createdAtMillis")
                )
                RelayEnvelopeRules.validate(envelope, identity.deviceId, expectRecipient = true)
                add(envelope)
            }
        }
    }

    /**
     * Returns false when the reply has no "acknowledged" flag.
     */
    fun acknowledge(messageId: String): Boolean {
        val response = authenticatedCall(
            method = "POST",
            path = "/api/messages/${UUID.fromString(messageId)}/ack?deviceId=${identity.deviceId}"
        )
        return response.optBoolean("acknowledged", false)
    }

    /**
     * Returns an empty map without a request for an empty list. Only the first 100 IDs are sent,
     * and a malformed one throws before sending. Replies with statuses outside the three known
     * values are dropped, for example {"messageId":"m","status":"EXPIRED"} gives no entry. A
     * repeated messageId keeps its last value.
     */
    fun getMessageStatuses(messageIds: List<String>): Map<String, String> {
        if (messageIds.isEmpty()) return emptyMap()
        val ids = JSONArray()
        messageIds.take(100).forEach { ids.put(UUID.fromString(it).toString()) }
        val response = authenticatedCall(
            method = "POST",
            path = "/api/messages/status?deviceId=${identity.deviceId}",
            body = JSONObject().put("messageIds", ids)
        )
        val statuses = response.optJSONArray("statuses") ?: JSONArray()
        return buildMap {
            val validStatuses = setOf("PENDING", "RELAYED", "DELIVERED")
            for (index in 0 until statuses.length()) {
                val status = statuses.getJSONObject(index)
                val value = status.optString("status")
                if (value in validStatuses) put(status.getString("messageId"), value)
            }
        }
    }

    /**
     * Runs a request with the bearer token and retries at most once through registerAndRetry. That
     * happens for 401 "unauthorized", or for an IllegalStateException whose message mentions
     * "relay" or "credential" in any case. Failures of the retry propagate, so there is no loop.
     */
    private fun authenticatedCall(
        method: String,
        path: String,
        body: JSONObject? = null,
        messageDiagnostic: String? = null
    ): JSONObject {
        return try {
            ensureRegistered()
            call(method, path, identity.getOrCreateRelayToken(), body, messageDiagnostic)
        } catch (exception: RelayApiException) {
            if (!shouldReRegister(exception.status, exception.code)) throw exception
            registerAndRetry(method, path, body, messageDiagnostic)
        } catch (exception: IllegalStateException) {
            // "Relay re-enrollment response did not contain..." would match, while "Invalid
            // Registration v2 challenge" would not and is rethrown.
            if (!exception.message.orEmpty().contains("relay", ignoreCase = true) &&
                !exception.message.orEmpty().contains("credential", ignoreCase = true)
            ) {
                throw exception
            }
            registerAndRetry(method, path, body, messageDiagnostic)
        }
    }

    /**
     * Registers again even when the local flag is already set, reads the token again and sends the
     * request once more.
     */
    private fun registerAndRetry(
        method: String,
        path: String,
        body: JSONObject?,
        messageDiagnostic: String?
    ): JSONObject {
        register()
        val replacementToken = identity.getOrCreateRelayToken()
        identity.markRelayRegistered()
        return call(method, path, replacementToken, body, messageDiagnostic)
    }

    private fun call(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        messageDiagnostic: String? = null
    ): JSONObject {
        // The path is appended as is, so callers must build it with query parameters already in
        // final form.
        val url = URL("$baseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the response code sends the request and waits for it, within the 10-second
            // timeouts.
            val status = connection.responseCode
            if (path.startsWith("/api/messages")) {
                lastHttpStatus = status
            }
            val operation = messageOperation(method, path)
            // Matches only the exact register path with no query, so re-enroll and challenge
            // responses are not logged here.
            if (path == "/api/devices/register" && method == "POST") {
                info("RELAY_REGISTER_RESPONSE HTTP_$status")
            }
            // The error stream can be null, and the safe calls below then turn the body into an
            // empty string.
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val prefix = messageDiagnostic?.takeIf { it.isNotBlank() }?.let { "$it " }.orEmpty()
            if (status !in 200..299) {
                val parsed = runCatching { JSONObject(responseText) }.getOrNull()
                // Takes the code from "error", then "code", then falls back to "relay_error"; a
                // non-JSON body also gives "relay_error". {"code":"unauthorized"} on a 401 is what
                // triggers re-registration upstream.
                val code = parsed?.optString("error")?.takeIf(String::isNotBlank)
                    ?: parsed?.optString("code")?.takeIf(String::isNotBlank)
                    ?: "relay_error"
                // Only messages requests log failures here; failures of other calls are logged, if
                // at all, by their callers.
                if (path.startsWith("/api/messages")) {
                    warn(
                        prefix +
                            "RELAY_FAILED HTTP_$status error_code=${safeDiagnosticValue(code)} " +
                            "operation=$operation error_message=redacted"
                    )
                }
                // A 400 on a request whose body contains protocolVersion, that is an envelope
                // upload, gets a detailed envelope diagnostic.
                if (status == 400 && body != null && body.has("protocolVersion")) {
                    logBadEnvelope(
                        error = code,
                        message = parsed?.optString("message"),
                        envelope = body,
                        messageDiagnostic = messageDiagnostic
                    )
                }
                throw RelayApiException(status, code)
            }
            if (path.startsWith("/api/messages")) {
                info("${prefix}RELAY_SUCCESS HTTP_$status operation=$operation")
            }
            // A blank success body becomes an empty object, so the callers' opt* defaults apply;
            // non-JSON success text throws JSONException.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // Runs on success and on every failure.
            connection.disconnect()
        }
    }

    /**
     * Labels messages requests for logs after dropping the query. The order matters: POST
     * /api/messages/status is matched before the "/ack" suffix. GET /api/messages is "poll" and
     * GET /api/messages/{id} is "receive", so "POST /api/messages?deviceId=x" yields "send".
     */
    private fun messageOperation(method: String, path: String): String {
        val basePath = path.substringBefore('?')
        return when {
            method == "POST" && basePath == "/api/messages" -> "send"
            method == "GET" && basePath == "/api/messages" -> "poll"
            method == "POST" && basePath == "/api/messages/status" -> "status"
            method == "POST" && basePath.endsWith("/ack") -> "ack"
            method == "GET" && basePath.startsWith("/api/messages/") -> "receive"
            else -> "other"
        }
    }

    /**
     * Logs a rejected envelope as two warnings: the sanitized error, and then only the version,
     * the UUID validity flags, the ciphertext length and the timestamp validity, never any
     * envelope contents.
     */
    private fun logBadEnvelope(
        error: String,
        message: String?,
        envelope: JSONObject,
        messageDiagnostic: String?
    ) {
        val now = System.currentTimeMillis()
        // A protocolVersion that is missing or not a number is logged as "invalid".
        val protocolVersion = (envelope.opt("protocolVersion") as? Number)
            ?.toString() ?: "invalid"
        // The server message is shown only when its trimmed text equals the error code; any other
        // text is redacted.
        val safeMessage = if (message?.trim() == error) error else "redacted"
        val prefix = messageDiagnostic?.takeIf { it.isNotBlank() }?.let { "$it " }.orEmpty()
        warn(
            prefix +
                "RELAY_FAILED HTTP_400 error_code=${safeDiagnosticValue(error)} error_message=$safeMessage"
        )
        warn(
            "RELAY_ENVELOPE protocolVersion=$protocolVersion " +
                "messageId=${uuidValidity(envelope.optString("messageId"))} " +
                "senderDeviceId=${uuidValidity(envelope.optString("senderDeviceId"))} " +
                "recipientDeviceId=${uuidValidity(envelope.optString("recipientDeviceId"))} " +
                "ciphertextLength=${envelope.optString("ciphertext").length} " +
                "createdAtMillis=${timestampValidity(envelope.opt("createdAtMillis"), now)}"
        )
    }

    /**
     * Each line goes both to the persistent diagnostic store and to Logcat under the same tag.
     */
    private fun info(message: String) {
        RelayDiagnosticStore.record(identity.diagnosticsContext, message)
        Log.i(TAG, message)
    }

    private fun warn(message: String) {
        RelayDiagnosticStore.record(identity.diagnosticsContext, message)
        Log.w(TAG, message)
    }

    /**
     * Carries the HTTP status and the parsed code that callers branch on, such as
     * 401/"unauthorized" or 409/"already_registered". Log sites read these fields through
     * safeDiagnosticValue rather than the exception message.
     */
    class RelayApiException(val status: Int, val code: String) :
        Exception("Relay request failed ($status): $code")
}
