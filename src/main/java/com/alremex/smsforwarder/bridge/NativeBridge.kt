/*
 * Exposes the app's identity, pairing, relay, filter, forwarding-rule and history operations to
 * WebView JavaScript through @JavascriptInterface methods, each of which returns a JSON string.
 * Most methods wrap their body in try/catch and turn any failure into {"ok": false, "error": code}
 * with a fixed code per method, so the page always gets parseable JSON instead of an exception.
 * Stores and repositories are built fresh on each call from the application context, so no state
 * is held between calls. Relay, test-send and resend work runs through runIo, which hands the
 * block to one shared cached thread pool and waits at most IO_TIMEOUT_SECONDS. Device and message
 * ids are accepted only in canonical UUID form, checked by a length cap plus a parse-and-compare
 * round trip.
 */
package com.alremex.smsforwarder.bridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.filter.FilterRule
import com.alremex.smsforwarder.forwarding.ForwardingConditionMode
import com.alremex.smsforwarder.forwarding.ForwardingDestination
import com.alremex.smsforwarder.forwarding.ForwardingDestinationType
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.ForwardingMessageType
import com.alremex.smsforwarder.forwarding.ForwardingRule
import com.alremex.smsforwarder.forwarding.ForwardingRuleRepository
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.forwarding.ForwardingTemplateMode
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.history.HistoryResendService
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.relay.ConnectionDiagnosticStore
import com.alremex.smsforwarder.relay.MutualPairingMigrationStore
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayPairingStateStore
import com.alremex.smsforwarder.sms.FilterPreferences
import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.test.TestMessageService
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NativeBridge(context: Context) {
    /**
     * Keeps the application context rather than the passed-in one, so the bridge does not keep a
     * shorter-lived context alive.
     */
    private val appContext = context.applicationContext

    /**
     * Builds a status snapshot for the page. This method has no try/catch, so a failure in the
     * identity store or package lookup reaches the JavaScript caller instead of becoming an error
     * object.
     */
    @JavascriptInterface
    fun getAgentStatus(): String {
        val identityStore = DeviceIdentityStore(appContext)
        val identity = identityStore.getOrCreate()
        // Relay registration is attempted first and any failure or timeout is ignored. Because it
        // runs before the JSON is built, relayRegistered below reflects this attempt.
        runCatching { runIo { RelayApiClient(identityStore).ensureRegistered() } }
        // Counts only devices in TRUSTED state; revoked entries that remain in storage are not
        // counted.
        val trustedDeviceCount = TrustedDeviceRepository(
            AndroidPairingStorage(appContext),
        ).allDevices().count { it.state == TrustState.TRUSTED }
        // Turns the RECEIVE_SMS permission check into "granted" when the result is
        // PERMISSION_GRANTED, and into "denied" for any other result.
        val smsPermission = appContext.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
            .takeIf { it == PackageManager.PERMISSION_GRANTED }
            ?.let { "granted" }
            ?: "denied"

        // versionName can be null, in which case "unknown" is reported. Error codes that have
        // never been recorded are sent as JSON null rather than being left out.
        return JSONObject()
            .put("agentVersion", appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "unknown")
            .put("deviceId", identity.deviceId)
            .put("publicKey", identity.publicKey)
            .put("fingerprint", PairingPayloadCodec.fingerprint(identity.publicKey))
            .put("identityRegistrationVersion", identityStore.registrationVersionLabel())
            .put("deviceAuthPrivateKeyPresent", identityStore.hasDeviceAuthPrivateKey())
            .put("relayDeviceAuthPublicKeyRegistered", JSONObject.NULL)
            .put("smsPermission", smsPermission)
            .put("relayRegistered", identityStore.isRelayRegistered())
            .put("lastSyncErrorCode", ConnectionDiagnosticStore.lastSyncErrorCode(appContext) ?: JSONObject.NULL)
            .put("lastPushErrorCode", ConnectionDiagnosticStore.lastPushErrorCode(appContext) ?: JSONObject.NULL)
            .put("trustedDeviceCount", trustedDeviceCount)
            .toString()
    }

    /**
     * Bridge entry point that signs with the identity store's own signCapabilityManifest.
     */
    @JavascriptInterface
    fun createPairingPayload(): String = createPairingPayload(DeviceIdentityStore(appContext)::signCapabilityManifest)

    /** The same payload, its capability signed through [signCapability] (MainActivity passes its signers). */
    internal fun createPairingPayload(signCapability: (ByteArray) -> String): String {
        // Registration-v2 identities get a mutual payload that also carries the device-auth public
        // key and a capability signature from signCapability. Other identities get a plain payload
        // with only the id and public key.
        val identityStore = DeviceIdentityStore(appContext)
        val identity = identityStore.getOrCreate()
        val payload = if (identityStore.isRegistrationV2Identity()) {
            PairingPayloadCodec.createMutual(
                deviceId = identity.deviceId,
                publicKey = identity.publicKey,
                deviceAuthPublicKey = identityStore.getOrCreateDeviceAuthPublicKey(),
                signCapability = signCapability,
            )
        } else {
            PairingPayloadCodec.create(
                deviceId = identity.deviceId,
                publicKey = identity.publicKey,
            )
        }

        // The encoded payload is what the peer scans. The fingerprint and expiry are returned next
        // to it so the page can show them without decoding the payload.
        return JSONObject()
            .put("payload", PairingPayloadCodec.encode(payload))
            .put("deviceId", payload.deviceId)
            .put("fingerprint", PairingPayloadCodec.fingerprint(payload.publicKey))
            .put("expiresAtMillis", payload.expiresAtMillis)
            .toString()
    }

    /**
     * Always builds the legacy payload form, whatever the identity's registration version, and
     * returns the same fields as createPairingPayload.
     */
    @JavascriptInterface
    fun createLegacyPairingPayload(): String {
        val identity = DeviceIdentityStore(appContext).getOrCreate()
        val payload = PairingPayloadCodec.createLegacy(
            deviceId = identity.deviceId,
            publicKey = identity.publicKey,
        )

        return JSONObject()
            .put("payload", PairingPayloadCodec.encode(payload))
            .put("deviceId", payload.deviceId)
            .put("fingerprint", PairingPayloadCodec.fingerprint(payload.publicKey))
            .put("expiresAtMillis", payload.expiresAtMillis)
            .toString()
    }

    /**
     * Only parses and reports what a scanned payload contains; nothing is stored or sent. Any
     * parse failure, including anything PairingPayloadCodec.parse rejects, becomes
     * invalid_pairing_payload.
     */
    @JavascriptInterface
    fun submitPairingScan(rawPayload: String): String {
        return try {
            val payload = PairingPayloadCodec.parse(rawPayload)
            JSONObject()
                .put("ok", true)
                .put("deviceId", payload.deviceId)
                .put("publicKey", payload.publicKey)
                .put("fingerprint", PairingPayloadCodec.fingerprint(payload.publicKey))
                .put("issuedAtMillis", payload.issuedAtMillis)
                .put("expiresAtMillis", payload.expiresAtMillis)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "invalid_pairing_payload").toString()
        }
    }

    /**
     * Bridge entry point that signs the mutual invitation with the identity store's
     * signCapabilityManifest.
     */
    @JavascriptInterface
    fun approvePairing(rawPayload: String, expectedFingerprint: String): String =
        approvePairing(rawPayload, expectedFingerprint, DeviceIdentityStore(appContext)::signCapabilityManifest)

    /** The same approval, our invitation signed through [signCapability] (MainActivity passes its signer). */
    internal fun approvePairing(rawPayload: String, expectedFingerprint: String, signCapability: (ByteArray) -> String): String {
        return try {
            val identityStore = DeviceIdentityStore(appContext)
            val identity = identityStore.getOrCreate()
            val payload = PairingPayloadCodec.parse(rawPayload)
            // Refuses a payload that carries this device's own id.
            check(payload.deviceId != identity.deviceId)
            // The fingerprint computed from the payload's public key must equal the one the page
            // passed in. A mismatch fails the whole approval before any relay call is made.
            check(PairingPayloadCodec.fingerprint(payload.publicKey) == expectedFingerprint)
            // Mutual-protocol peers get our own signed mutual invitation sent to the relay along
            // with their raw payload. The relay's reply is kept because it carries the sas value
            // returned to the page.
            val pending = if (payload.protocolVersion == PairingPayloadCodec.MUTUAL_PROTOCOL_VERSION) {
                val invitation = PairingPayloadCodec.createMutual(
                    deviceId = identity.deviceId,
                    publicKey = identity.publicKey,
                    deviceAuthPublicKey = identityStore.getOrCreateDeviceAuthPublicKey(),
                    signCapability = signCapability,
                )
                runIo {
                    RelayApiClient(identityStore).requestMutualPairingApproval(rawPayload, PairingPayloadCodec.encode(invitation))
                }
            } else {
                // Older protocol peers are paired directly on the relay. No pending result exists,
                // so sas is reported as null.
                runIo { RelayApiClient(identityStore).pair(payload.deviceId) }
                null
            }

            // The device is trusted locally only after the relay call has succeeded. If the relay
            // call throws or times out, no local trust entry is written.
            val descriptor = TrustedDeviceRepository(AndroidPairingStorage(appContext)).approve(payload)
            // Only non-mutual pairings are marked paired in the relay state store here. A mutual
            // pairing is still pending, which is reported through pairingPending.
            if (payload.protocolVersion != PairingPayloadCodec.MUTUAL_PROTOCOL_VERSION) {
                RelayPairingStateStore(appContext).markPaired(descriptor.deviceId)
            }
            JSONObject()
                .put("ok", true)
                .put("deviceId", descriptor.deviceId)
                .put("fingerprint", descriptor.fingerprint)
                .put("status", "trusted")
                .put("mutualPaired", false)
                .put("pairingPending", payload.protocolVersion == PairingPayloadCodec.MUTUAL_PROTOCOL_VERSION)
                .put("sas", pending?.sas ?: JSONObject.NULL)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "pairing_approval_failed").toString()
        }
    }

    /**
     * Pulls pending mutual invitations from the relay first, ignoring any failure, so that peers
     * approved on the other side show up in this list.
     */
    @JavascriptInterface
    fun listTrustedDevices(): String {
        runCatching { syncMutualPairings() }
        val devices = TrustedDeviceRepository(AndroidPairingStorage(appContext)).allDevices()
        val array = JSONArray()
        // Each device becomes one JSON object. The state enum is lower-cased with Locale.ROOT, so
        // TRUSTED becomes "trusted" on every locale, and optional fields become JSON null.
        devices.forEach { device ->
            array.put(
                JSONObject()
                    .put("deviceId", device.deviceId)
                    .put("publicKey", device.publicKey)
                    .put("fingerprint", device.fingerprint)
                    .put("capabilityVerified", device.capabilityVerified)
                    .put("supportedEnvelopeVersions", JSONArray(device.supportedEnvelopeVersions))
                    .put("capabilityVerifiedAtMillis", device.capabilityVerifiedAtMillis ?: JSONObject.NULL)
                    .put("displayName", device.displayName ?: JSONObject.NULL)
                    .put("state", device.state.name.lowercase(Locale.ROOT))
                    .put("createdAtMillis", device.createdAtMillis)
                    .put("revokedAtMillis", device.revokedAtMillis ?: JSONObject.NULL),
            )
        }
        return JSONObject().put("devices", array).toString()
    }

    /**
     * Does nothing until the relay registration exists. A failing check in any invitation throws
     * and stops the loop, so the later invitations are left unacknowledged until the next call.
     */
    private fun syncMutualPairings() {
        val identityStore = DeviceIdentityStore(appContext)
        if (!identityStore.isRelayRegistered()) return
        val repository = TrustedDeviceRepository(AndroidPairingStorage(appContext))
        val api = RelayApiClient(identityStore)
        // The relay fetch runs under the runIo timeout. Each returned invitation must parse as a
        // mutual-protocol payload whose device id equals the peer id the relay reported.
        runIo { api.pendingMutualPairings() }.forEach { invitation ->
            val payload = PairingPayloadCodec.parse(invitation.payload)
            check(payload.protocolVersion == PairingPayloadCodec.MUTUAL_PROTOCOL_VERSION)
            check(payload.deviceId == invitation.peerDeviceId)
            val existing = repository.findTrusted(payload.deviceId)
            // An unknown peer is approved from the invitation. A peer that is already trusted must
            // present the same public key and fingerprint, so an invitation cannot swap the key of
            // an existing entry.
            if (existing == null) {
                repository.approve(payload)
            } else {
                check(existing.publicKey == payload.publicKey && existing.fingerprint == PairingPayloadCodec.fingerprint(payload.publicKey))
            }
            // Acknowledged only after the local check or approval has passed, so an invitation
            // that fails validation is not acknowledged.
            runIo { api.acknowledgeMutualPairing(invitation.peerDeviceId, invitation.inviteNonce) }
        }
    }

    @JavascriptInterface
    fun setTrustedDeviceAlias(deviceId: String, displayName: String): String {
        return try {
            // The length cap rejects long input before parsing. The round-trip comparison then
            // rejects non-canonical spellings, for example upper-case hex, which UUID.toString
            // prints in lower case.
            require(deviceId.length <= MAX_UUID_LENGTH)
            val canonical = UUID.fromString(deviceId).toString()
            require(canonical == deviceId)
            // The 64-character limit is checked on the untrimmed text, so surrounding whitespace
            // counts toward it.
            require(displayName.length <= MAX_ALIAS_LENGTH)
            TrustedDeviceRepository(AndroidPairingStorage(appContext)).setAlias(canonical, displayName)
            // The echoed name is trimmed, and a blank name is reported as null. For example, "
            // Laptop " comes back as "Laptop" and "   " comes back as null.
            JSONObject().put("ok", true).put("displayName", displayName.trim().ifEmpty { null } ?: JSONObject.NULL).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "device_alias_save_failed").toString()
        }
    }

    /**
     * Revokes a trusted peer locally, then tries to unpair it on the relay.
     */
    @JavascriptInterface
    fun revokeDevice(deviceId: String): String {
        return try {
            require(deviceId.length <= MAX_UUID_LENGTH)
            val canonicalDeviceId = UUID.fromString(deviceId).toString()
            require(canonicalDeviceId == deviceId)
            val identityStore = DeviceIdentityStore(appContext)
            // This device's own id cannot be revoked, and the target must currently be TRUSTED.
            // Unknown or already revoked ids fail with device_revoke_failed.
            check(canonicalDeviceId != identityStore.getOrCreate().deviceId)
            val repository = TrustedDeviceRepository(AndroidPairingStorage(appContext))
            check(repository.allDevices().any { it.deviceId == canonicalDeviceId && it.state == TrustState.TRUSTED })
            // The local revoke happens before the relay call, so the device stays revoked even if
            // the relay unpair fails.
            repository.revoke(canonicalDeviceId)
            // relayUnpaired is true when the device was never registered with the relay, because
            // there is nothing to undo there. Otherwise it is true only if unpairMutual finished
            // within the timeout without throwing.
            val relayUnpaired = !identityStore.isRelayRegistered() || runCatching {
                runIo { RelayApiClient(identityStore).unpairMutual(canonicalDeviceId) }
            }.isSuccess
            // The local paired marker is cleared whatever the relay outcome was.
            RelayPairingStateStore(appContext).clearPaired(canonicalDeviceId)
            JSONObject().put("ok", true).put("relayUnpaired", relayUnpaired).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "device_revoke_failed").toString()
        }
    }

    /**
     * Removes an entry for good, and only one that is already REVOKED, so a trusted device has to
     * be revoked before it can be deleted.
     */
    @JavascriptInterface
    fun deleteRevokedDevice(deviceId: String): String {
        return try {
            require(deviceId.length <= MAX_UUID_LENGTH)
            val canonicalDeviceId = UUID.fromString(deviceId).toString()
            require(canonicalDeviceId == deviceId)
            check(canonicalDeviceId != DeviceIdentityStore(appContext).getOrCreate().deviceId)
            val repository = TrustedDeviceRepository(AndroidPairingStorage(appContext))
            check(repository.allDevices().any { it.deviceId == canonicalDeviceId && it.state == TrustState.REVOKED })
            repository.deleteRevoked(canonicalDeviceId)
            JSONObject().put("ok", true).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "device_delete_failed").toString()
        }
    }

    /**
     * Reads the stored filter rule and returns it with no error handling. matchMode is sent as the
     * enum name, which setFilterSettings accepts back.
     */
    @JavascriptInterface
    fun getFilterSettings(): String {
        val rule = FilterPreferences.read(appContext)
        return JSONObject()
            .put("enabled", rule.enabled)
            .put("sender", rule.senderContains)
            .put("keyword", rule.keywordContains)
            .put("matchMode", rule.matchMode.name)
            .toString()
    }

    /**
     * Reports only the locally stored registration flag, with no relay call. lastError is always
     * null and statusSource always "local".
     */
    @JavascriptInterface
    fun getRelayStatus(): String {
        return try {
            val identityStore = DeviceIdentityStore(appContext)
            JSONObject()
                .put("ok", true)
                .put("registered", identityStore.isRelayRegistered())
                .put("statusSource", "local")
                .put("lastError", JSONObject.NULL)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "relay_status_unavailable").toString()
        }
    }

    /**
     * registered is read from the store after the call, so it shows the stored result of the
     * registration.
     */
    @JavascriptInterface
    fun registerRelay(): String {
        return try {
            val identityStore = DeviceIdentityStore(appContext)
            runIo { RelayApiClient(identityStore).register() }
            JSONObject()
                .put("ok", true)
                .put("registered", identityStore.isRelayRegistered())
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "relay_registration_failed").toString()
        }
    }

    /**
     * Re-enrolls this identity with the relay.
     */
    @JavascriptInterface
    fun reEnrollRelay(): String {
        return try {
            val identityStore = DeviceIdentityStore(appContext)
            runIo { RelayApiClient(identityStore).reEnroll() }
            JSONObject()
                .put("ok", true)
                .put("registered", identityStore.isRelayRegistered())
                .toString()
        } catch (error: RelayApiClient.RelayApiException) {
            JSONObject().put("ok", false).put("error", error.code).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "relay_reenrollment_failed").toString()
        }
    }

    @JavascriptInterface
    fun getPairingStatus(deviceId: String): String {
        return try {
            // Uses the same canonical-UUID rule as the other id checks, through the
            // isCanonicalUuid helper.
            require(deviceId.isCanonicalUuid())
            val identityStore = DeviceIdentityStore(appContext)
            val status = runIo { RelayApiClient(identityStore).pairingStatus(deviceId) }
            // The relay's answer is saved before it is returned, so local pairing state follows
            // the relay's view.
            RelayPairingStateStore(appContext).recordStatus(deviceId, status)
            // The migration is marked COMPLETE only when both outbound and inbound pairing are
            // true. One direction alone leaves NEEDS_MUTUAL_PAIRING.
            MutualPairingMigrationStore(appContext).mark(
                deviceId,
                if (status.outboundPaired && status.inboundPaired) "COMPLETE" else "NEEDS_MUTUAL_PAIRING",
            )
            JSONObject()
                .put("ok", true)
                .put("outboundPaired", status.outboundPaired)
                .put("inboundPaired", status.inboundPaired)
                .put("peerRegistered", status.peerRegistered)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "pairing_status_unavailable").toString()
        }
    }

    @JavascriptInterface
    fun pairRelayDevice(deviceId: String): String {
        return try {
            require(deviceId.length <= MAX_UUID_LENGTH)
            val canonicalDeviceId = UUID.fromString(deviceId).toString()
            require(canonicalDeviceId == deviceId)
            val identityStore = DeviceIdentityStore(appContext)
            check(canonicalDeviceId != identityStore.getOrCreate().deviceId)
            // Looks up the target among all stored devices. A missing device gives null, and null
            // is not TRUSTED, so the check below fails for unknown ids just as it does for revoked
            // ones.
            val trustedDevice = TrustedDeviceRepository(AndroidPairingStorage(appContext))
                .allDevices()
                .firstOrNull { it.deviceId == canonicalDeviceId }
            check(trustedDevice?.state == TrustState.TRUSTED)

            // The local paired marker is set only after the relay pair call has returned.
            runIo { RelayApiClient(identityStore).pair(canonicalDeviceId) }
            RelayPairingStateStore(appContext).markPaired(canonicalDeviceId)
            JSONObject().put("ok", true).put("paired", true).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "relay_pairing_failed").toString()
        }
    }

    /**
     * Validation of the message and recipient is left to TestMessageService. Any failure or
     * timeout becomes test_message_send_failed.
     */
    @JavascriptInterface
    fun sendTestMessage(message: String, recipientDeviceId: String): String {
        return try {
            val messageId = runIo { TestMessageService.send(appContext, message, recipientDeviceId) }
            JSONObject()
                .put("ok", true)
                .put("messageId", messageId)
                .put("recipientDeviceId", recipientDeviceId)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "test_message_send_failed").toString()
        }
    }

    @JavascriptInterface
    fun setFilterSettings(settingsJson: String): String {
        return try {
            val payload = JSONObject(settingsJson)
            // get throws when a key is missing, and the as? casts reject wrong types, for example
            // the string "true" for enabled. Either case lands in the catch.
            val enabled = payload.get("enabled") as? Boolean ?: error("invalid enabled")
            val sender = (payload.get("sender") as? String ?: error("invalid sender")).trim()
            val keyword = (payload.get("keyword") as? String ?: error("invalid keyword")).trim()
            // Only the exact strings "ALL" and "ANY" are accepted. A lower-case or non-string
            // value falls to the error branch.
            val matchMode = when (val rawMatchMode = payload.get("matchMode")) {
                "ALL" -> FilterMatchMode.ALL
                "ANY" -> FilterMatchMode.ANY
                else -> error("invalid match mode: $rawMatchMode")
            }
            // Lengths are checked after trimming, so padding does not count toward the
            // 256-character limit.
            require(sender.length <= MAX_FILTER_TEXT_LENGTH)
            require(keyword.length <= MAX_FILTER_TEXT_LENGTH)
            // A false result from the write counts as a failure and gives invalid_filter_settings.
            check(FilterPreferences.write(appContext, FilterRule(enabled, sender, keyword, matchMode)))
            JSONObject().put("ok", true).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "invalid_filter_settings").toString()
        }
    }

    @JavascriptInterface
    fun listForwardingRules(): String = try {
        val array = JSONArray()
        // Each stored rule is serialized with toJson, the same shape that parseForwardingRule
        // reads.
        ForwardingRuleRepository(appContext).listRules().forEach { array.put(it.toJson()) }
        JSONObject().put("ok", true).put("rules", array).toString()
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("error", "forwarding_rules_unavailable").toString()
    }

    @JavascriptInterface
    fun saveForwardingRule(rawRuleJson: String): String = try {
        // The rule is parsed and validated before the repository is called. The echoed rule is
        // re-serialized from the parsed object, so it shows defaults that were filled in.
        val rule = JSONObject(rawRuleJson).parseForwardingRule()
        check(ForwardingRuleRepository(appContext).saveRule(rule))
        JSONObject().put("ok", true).put("rule", rule.toJson()).toString()
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("error", "invalid_forwarding_rule").toString()
    }

    @JavascriptInterface
    fun deleteForwardingRule(ruleId: String): String = try {
        // Rule ids must pass ForwardingRule's canonical-UUID check. A false result from deleteRule
        // also gives forwarding_rule_delete_failed.
        require(ForwardingRule.isCanonicalUuid(ruleId))
        check(ForwardingRuleRepository(appContext).deleteRule(ruleId))
        JSONObject().put("ok", true).toString()
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("error", "forwarding_rule_delete_failed").toString()
    }

    @JavascriptInterface
    fun replaceForwardingRules(rulesJson: String): String = try {
        // Every entry is parsed before replaceRules runs, so one bad rule rejects the whole batch
        // and the stored rules stay as they were.
        val array = JSONArray(rulesJson)
        val rules = (0 until array.length()).map { array.getJSONObject(it).parseForwardingRule() }
        check(ForwardingRuleRepository(appContext).replaceRules(rules))
        JSONObject().put("ok", true).toString()
    } catch (_: Exception) {
        JSONObject().put("ok", false).put("error", "invalid_forwarding_rules").toString()
    }

    /**
     * Reads a required array of strings. A missing key or a non-string element throws.
     */
    private fun JSONObject.stringsOf(key: String): List<String> {
        val array = getJSONArray(key)
        return (0 until array.length()).map(array::getString)
    }

    /**
     * Required, and case-sensitive through Enum.valueOf, so an unknown name throws.
     */
    private fun JSONObject.modeOf(key: String): FilterMatchMode = FilterMatchMode.valueOf(getString(key))

    /**
     * Builds a rule from page JSON. id, name, enabled, order, messageTypes, senders, keywords and
     * both match modes are required. The remaining fields are optional, and each one has a default
     * when it is absent.
     */
    private fun JSONObject.parseForwardingRule(): ForwardingRule {
        val messageTypes = stringsOf("messageTypes").map(ForwardingMessageType::valueOf)
        return ForwardingRule(
            id = getString("id"),
            name = getString("name"),
            enabled = getBoolean("enabled"),
            order = getInt("order"),
            messageTypes = messageTypes,
            senders = stringsOf("senders"),
            senderMatch = modeOf("senderMatch"),
            keywords = stringsOf("keywords"),
            keywordMatch = modeOf("keywordMatch"),
            recipientDeviceIds = optJSONArray("recipientDeviceIds")?.let { array ->
                (0 until array.length()).map(array::getString)
            }.orEmpty(),
            conditionMode = runCatching {
                // A missing or unknown conditionMode falls back to ALL rather than failing.
                ForwardingConditionMode.valueOf(optString("conditionMode", "ALL"))
            }.getOrDefault(ForwardingConditionMode.ALL),
            keywordGroups = optJSONArray("keywordGroups")?.let { array ->
                (0 until array.length()).map { index ->
                    val group = array.getJSONArray(index)
                    (0 until group.length()).map(group::getString)
                }
            }.orEmpty(),
            destinations = optJSONArray("destinations")?.let { array ->
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // A destination type that is not a ForwardingDestinationType name throws and
                    // rejects the rule. subscriptionId becomes null when the key is absent or
                    // holds JSON null.
                    ForwardingDestination(
                        type = ForwardingDestinationType.valueOf(item.getString("type")),
                        value = item.getString("value"),
                        subscriptionId = item.takeIf { it.has("subscriptionId") && !it.isNull("subscriptionId") }?.getString("subscriptionId"),
                    )
                }
            }.orEmpty(),
            sources = optJSONArray("sources")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    runCatching { MessageSource.valueOf(array.getString(index)) }.getOrNull()
                }
            }.orEmpty(),
            template = optJSONObject("template")?.let { item ->
                ForwardingTemplate(
                    mode = runCatching {
                        // A missing or unknown template mode falls back to ORIGINAL. A missing
                        // template object becomes the default ForwardingTemplate().
                        ForwardingTemplateMode.valueOf(item.optString("mode", "ORIGINAL"))
                    }.getOrDefault(ForwardingTemplateMode.ORIGINAL),
                    prefix = item.optString("prefix"),
                    suffix = item.optString("suffix"),
                    replacement = item.optString("replacement"),
                    custom = item.optString("custom"),
                )
            } ?: ForwardingTemplate(),
        ).validate()
    }

    /**
     * Writes every field that parseForwardingRule reads. A null subscriptionId is written as JSON
     * null, which the parser reads back as null, so a rule survives the round trip.
     */
    private fun ForwardingRule.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("enabled", enabled)
        .put("order", order)
        .put("messageTypes", JSONArray(messageTypes.map { it.name }))
        .put("senders", JSONArray(senders))
        .put("senderMatch", senderMatch.name)
        .put("keywords", JSONArray(keywords))
        .put("keywordMatch", keywordMatch.name)
        .put("recipientDeviceIds", JSONArray(recipientDeviceIds))
        .put("conditionMode", conditionMode.name)
        .put("keywordGroups", JSONArray().also { root -> keywordGroups.forEach { root.put(JSONArray(it)) } })
        .put("sources", JSONArray(sources.map { it.name }))
        .put("template", JSONObject()
            .put("mode", template.mode.name)
            .put("prefix", template.prefix)
            .put("suffix", template.suffix)
            .put("replacement", template.replacement)
            .put("custom", template.custom))
        .put("destinations", JSONArray().also { array ->
            destinations.forEach { destination ->
                array.put(
                    JSONObject().put("type", destination.type.name).put("value", destination.value)
                        .put("subscriptionId", destination.subscriptionId ?: JSONObject.NULL),
                )
            }
        })

    @JavascriptInterface
    fun getHistoryPage(limit: Int, offset: Int): String {
        return try {
            // limit must be 1 to 100 and offset must not be negative. Anything else gives
            // invalid_history_request.
            require(limit in 1..MAX_HISTORY_PAGE_SIZE)
            require(offset >= 0)
            // The full history list is loaded, and the store is closed by use, before slicing. The
            // page is then a plain drop and take over that list.
            val history = HistoryStore(appContext).use { it.list() }
            val page = history.drop(offset).take(limit)
            val messages = JSONArray()
            page.forEach { message ->
                val local = runCatching {
                    ForwardingJobRepository(appContext).getJobsForHistory(message.messageId)
                        .map { it.recipientDeviceId }.toSet()
                }.getOrDefault(emptySet())
                val sms = runCatching {
                    SmsForwardingJobRepository(appContext)
                        .getJobsForHistory(message.messageId)
                        .map { it.phoneNumber }.toSet()
                }.getOrDefault(emptySet())
                // For example, jobs to devices A, A and B plus one SMS number give 2 + 1 = 3.
                val deliveryTargetCount = local.size + sms.size
                messages.put(
                    JSONObject()
                        .put("messageId", message.messageId)
                        .put("senderDeviceId", message.senderDeviceId)
                        .put("sender", message.sender)
                        .put("body", message.body)
                        .put("receivedAt", message.receivedAt)
                        .put("timestampMillis", message.timestampMillis)
                        .put("deliveryStatus", message.deliveryStatus)
                        .put("messageType", message.messageType.name)
                        .put("source", message.source.name)
                        .put("deliveryTargetCount", deliveryTargetCount),
                )
            }
            // hasMore compares the end of this page with the total. With 250 messages, offset 100
            // and limit 100 it is 200 < 250, so true; with offset 200 it is 250 < 250, so false.
            JSONObject()
                .put("ok", true)
                .put("messages", messages)
                .put("hasMore", offset + page.size < history.size)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "invalid_history_request").toString()
        }
    }

    @JavascriptInterface
    fun deleteHistory(messageId: String): String {
        return try {
            // The id is made canonical before the store is touched, so a malformed id gives
            // invalid_history_message_id.
            require(messageId.length <= MAX_UUID_LENGTH)
            val canonicalMessageId = UUID.fromString(messageId).toString()
            require(canonicalMessageId == messageId)
            val deleted = HistoryStore(appContext).use { it.delete(canonicalMessageId) }
            // A well-formed id that matches nothing returns early with history_message_not_found,
            // which the page can tell apart from a malformed id.
            if (!deleted) {
                return JSONObject()
                    .put("ok", false)
                    .put("error", "history_message_not_found")
                    .toString()
            }
            JSONObject().put("ok", true).toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "invalid_history_message_id").toString()
        }
    }

    @JavascriptInterface
    fun resendHistoryMessage(messageId: String, recipientDeviceId: String): String {
        return try {
            // The resend runs on the I/O pool under the same timeout. The ids in the reply come
            // from the service's result, not from the arguments.
            val result = runIo { HistoryResendService.resend(appContext, messageId, recipientDeviceId) }
            JSONObject()
                .put("ok", true)
                .put("messageId", result.messageId)
                .put("recipientDeviceId", result.recipientDeviceId)
                .toString()
        } catch (_: Exception) {
            JSONObject().put("ok", false).put("error", "history_resend_failed").toString()
        }
    }

    // Runs the block on the shared I/O pool and waits for it with a timeout. A call that times out
    // is cancelled, so its thread is interrupted rather than left running.
    private fun <T> runIo(block: () -> T): T =
        ioExecutor.submit(Callable { block() }).let { future ->
            try { future.get(IO_TIMEOUT_SECONDS, TimeUnit.SECONDS) } finally { future.cancel(true) }
        }

    /**
     * Limits shared by every bridge instance.
     */
    companion object {
        private const val MAX_HISTORY_PAGE_SIZE = 100
        /**
         * The length of a canonical UUID string: 32 hex digits and 4 hyphens.
         */
        private const val MAX_UUID_LENGTH = 36

        private const val MAX_ALIAS_LENGTH = 64

        private const val MAX_FILTER_TEXT_LENGTH = 256

        /**
         * How long runIo waits for one block. A relay call that takes longer surfaces as a failure
         * of the calling method.
         */
        private const val IO_TIMEOUT_SECONDS = 20L

        /**
         * One unbounded cached pool shared by all instances. Idle threads are reused, and a new
         * thread is created whenever none is free.
         */
        private val ioExecutor = Executors.newCachedThreadPool()
    }

    /**
     * Accepts only the exact form that UUID.toString prints. For example, "1-2-3-4-5" parses, but
     * it prints back as "00000001-0002-0003-0004-000000000005", so it is rejected.
     */
    private fun String.isCanonicalUuid(): Boolean =
        length <= MAX_UUID_LENGTH && runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)
}
