/*
 * Resends a stored history message in one of two ways: as an end-to-end encrypted envelope to a
 * trusted paired device over the relay, or as an outgoing SMS job that WorkManager runs later. The
 * device path validates the ids, loads the history entry and finds the trusted target. It then
 * checks relay pairing, encrypts, records the manual resend, sends, and marks the row RELAYED. A
 * shared stage marker tells the failure handler which step threw, so it can log a fixed error
 * code. The SMS path validates, stores a manual forwarding job and enqueues a unique worker for
 * it, logging only a shortened job reference.
 */
package com.alremex.smsforwarder.history

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.crypto.SmsE2ee
import com.alremex.smsforwarder.forwarding.EnvelopeVersionSelector
import com.alremex.smsforwarder.forwarding.ForwardingPhoneNumber
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import com.alremex.smsforwarder.sms.IncomingSms
import com.alremex.smsforwarder.sms.SmsForwardingWorker
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object HistoryResendService {
    private const val MAX_HISTORY_MESSAGE_ID_LENGTH = 256
    /**
     * Accepts codes that start with a lowercase letter followed by up to 79 lowercase letters,
     * digits, underscores, dots, colons or hyphens, so at most 80 characters reach the diagnostic
     * log.
     */
    private val SAFE_ERROR_CODE = Regex("[a-z][a-z0-9_.:-]{0,79}")

    /**
     * Returns the envelope id and recipient on success; on any Exception it logs
     * HISTORY_RESEND_FAILED with the current stage and rethrows, first trying to mark the resend
     * row FAILED if one was recorded.
     */
    fun resend(context: Context, messageId: String, recipientDeviceId: String): HistoryResendResult {
        val appContext = context.applicationContext
        // Set only after recordManualResend succeeds, so the catch block marks FAILED only a row
        // that exists.
        var recordedResendId: String? = null
        RelayDiagnosticStore.record(appContext, "source=HISTORY_RESEND HISTORY_RESEND_STARTED")
        // Names the step in progress for the catch block's error code, so each stage.set must run
        // before the step it names.
        val stage = AtomicReference("validate")
        return try {
            require(isValidHistoryMessageId(messageId)) { "invalid history message id" }
            require(isCanonicalUuid(recipientDeviceId)) { "invalid recipient device id" }
            val identity = DeviceIdentityStore(appContext)
            // Refuses this device's own id as recipient; getOrCreate may create the local identity
            // on first use.
            check(identity.getOrCreate().deviceId != recipientDeviceId) { "self recipient is not allowed" }
            stage.set("history")
            // use closes the store after the lookup; a null result throws IllegalStateException
            // while the stage is history.
            val source = HistoryStore(appContext).use { it.get(messageId) }
                ?: error("history message not found")
            stage.set("target")
            // The first device with that id must also be TRUSTED; an untrusted match fails the
            // same way as no match.
            val target = TrustedDeviceRepository(AndroidPairingStorage(appContext)).allDevices()
                .firstOrNull { it.deviceId == recipientDeviceId }
                ?.takeIf { it.state == TrustState.TRUSTED }
                ?: error("history resend target is not trusted")
            stage.set("pairing")
            val relay = RelayApiClient(identity)
            val pairingStatus = relay.pairingStatus(recipientDeviceId)
            // All three relay flags must be true, otherwise this throws in the pairing stage.
            check(pairingStatus.peerRegistered && pairingStatus.outboundPaired && pairingStatus.inboundPaired) {
                "history resend pairing is not ready"
            }
            // The version is chosen from the target's recorded capabilities and logged with them;
            // an empty version list is logged as unknown.
            val selectedVersion = EnvelopeVersionSelector.select(target)
            RelayDiagnosticStore.record(
                appContext,
                "source=HISTORY_RESEND HISTORY_RESEND_TARGET capabilityVerified=${target.capabilityVerified} " +
                    "supportedEnvelopeVersions=" +
                    target.supportedEnvelopeVersions.joinToString(",").ifEmpty { "unknown" } +
                    " selectedEnvelopeProtocolVersion=$selectedVersion",
            )
            stage.set("encryption")
            // Stored sender, body and original timestamp are encrypted as a fresh IncomingSms; the
            // resend is tracked by the envelope's own messageId, not the history id.
            val envelope = SmsE2ee(identity).encryptFor(
                recipientDeviceId = target.deviceId,
                recipientPublicKey = target.publicKey,
                sms = IncomingSms(source.sender, source.body, source.timestampMillis),
                protocolVersion = selectedVersion,
            )
            RelayDiagnosticStore.record(appContext, "source=HISTORY_RESEND HISTORY_RESEND_ENCRYPTED")
            stage.set("record")
            // The row linking history id, envelope id and recipient is written before sending, so
            // a later failure has a row to mark; a false return throws in the record stage.
            HistoryStore(appContext).use {
                check(
                    it.recordManualResend(
                        source.messageId,
                        envelope.messageId,
                        envelope.recipientDeviceId,
                    ),
                )
            }
            recordedResendId = envelope.messageId
            stage.set("relay")
            relay.send(envelope, source = "HISTORY_RESEND")
            HistoryStore(appContext).use {
                // A false return here throws in the relay stage, and the catch block then tries to
                // mark the row FAILED.
                check(it.updateManualResend(envelope.messageId, "RELAYED"))
            }
            RelayDiagnosticStore.record(appContext, "source=HISTORY_RESEND HISTORY_RESEND_PENDING_ACK")
            HistoryResendResult(envelope.messageId, envelope.recipientDeviceId)
        } catch (throwable: Exception) {
            recordedResendId?.let { resendMessageId ->
                runCatching {
                    HistoryStore(appContext).use { it.updateManualResend(resendMessageId, "FAILED") }
                }
            }
            RelayDiagnosticStore.record(
                appContext,
                "source=HISTORY_RESEND HISTORY_RESEND_FAILED " +
                    "stage=${stage.get()} error_code=${safeErrorCode(throwable, stage.get())}",
            )
            throw throwable
        }
    }

    /**
     * Success means the job is stored and queued; the SMS itself is sent later by
     * SmsForwardingWorker.
     */
    fun resendSms(
        context: Context,
        messageId: String,
        phoneNumber: String,
        subscriptionId: String? = null,
        template: ForwardingTemplate = ForwardingTemplate(),
    ): HistorySmsResendResult {
        require(isValidHistoryMessageId(messageId))
        val normalizedNumber = ForwardingPhoneNumber.normalize(phoneNumber)
            ?: error("invalid sms destination")
        val appContext = context.applicationContext
        check(
            appContext.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED,
        ) { "SMS permission required" }
        // Accepts null, the literal DEFAULT or an integer string such as "2"; a value like "sim1"
        // is rejected.
        check(
            subscriptionId == null ||
                subscriptionId == "DEFAULT" ||
                subscriptionId.toIntOrNull() != null,
        ) { "invalid sms subscription" }
        // Only checks that the entry exists; the job stores the history id, not the message
        // content.
        HistoryStore(appContext).use {
            check(it.get(messageId) != null) { "history message not found" }
        }
        val job = try {
            SmsForwardingJobRepository(appContext).createManual(
                historyMessageId = messageId,
                phoneNumber = normalizedNumber,
                subscriptionId = subscriptionId,
                template = template,
            )
        } catch (error: Exception) {
            RelayDiagnosticStore.record(
                appContext,
                "HISTORY_RESEND_FAILED stage=record error_code=history_record_failed",
            )
            throw error
        }
        // Keeps letters and digits, takes the first 8 and uppercases them, e.g. an id starting
        // "3f2a-9b01-7c" gives 3F2A9B01, so the log holds a short reference rather than the full
        // id.
        val safeJobRef = job.jobId.filter(Char::isLetterOrDigit).take(8).uppercase()
        RelayDiagnosticStore.record(appContext, "HISTORY_RESEND_SMS_JOB_CREATED jobRef=$safeJobRef")
        try {
            // Unique work is keyed by job id with KEEP, so existing work for the same job is left
            // in place; retries back off exponentially from 30 seconds. If this throws, the job
            // created above remains stored.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                SmsForwardingWorker.uniqueWorkName(job.jobId),
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(SmsForwardingWorker::class.java)
                    .setInputData(SmsForwardingWorker.inputData(job.jobId))
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        } catch (error: Exception) {
            RelayDiagnosticStore.record(
                appContext,
                "HISTORY_RESEND_FAILED stage=enqueue error_code=history_enqueue_failed",
            )
            throw error
        }
        RelayDiagnosticStore.record(appContext, "HISTORY_RESEND_SMS_ENQUEUE_REQUESTED jobRef=$safeJobRef")
        return HistorySmsResendResult(job.jobId, normalizedNumber)
    }

    internal fun isValidHistoryMessageId(value: String): Boolean =
        value.isNotBlank() && value.length <= MAX_HISTORY_MESSAGE_ID_LENGTH

    /**
     * The id must be the exact 36-character text UUID.toString gives back, so uppercase hex fails
     * because toString yields lowercase.
     */
    private fun isCanonicalUuid(value: String): Boolean = value.length == 36 &&
        runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /**
     * A relay error code is used if its lowercase form matches SAFE_ERROR_CODE; otherwise the
     * stage picks a fixed code.
     */
    private fun safeErrorCode(error: Throwable, stage: String): String {
        (error as? RelayApiClient.RelayApiException)?.code?.lowercase()?.let { code ->
            if (SAFE_ERROR_CODE.matches(code)) return code
        }
        return when {
            stage == "encryption" -> "encryption_failed"
            stage == "record" -> "history_record_failed"
            stage == "pairing" -> "pairing_not_ready"
            stage == "target" -> "target_device_unavailable"
            stage == "relay" -> "relay_failed"
            stage == "history" -> "history_not_found"
            // In the validate stage the exception message tells the checks apart, e.g. a failed
            // recipient-id require gives invalid_recipient_device_id.
            stage == "validate" && error.message == "invalid history message id" -> "invalid_history_message_id"
            stage == "validate" && error.message == "invalid recipient device id" -> "invalid_recipient_device_id"
            stage == "validate" && error.message == "self recipient is not allowed" -> "self_recipient"
            // Any other validate-stage exception, such as one from getOrCreate, maps to
            // invalid_request.
            stage == "validate" -> "invalid_request"
            else -> "history_resend_failed"
        }
    }
}
