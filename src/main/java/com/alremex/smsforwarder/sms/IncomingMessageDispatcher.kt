/*
 * Saves each incoming message to history, matches it against forwarding rules, and creates and
 * queues forwarding jobs for push devices and SMS phone numbers, logging a diagnostic event at
 * each stage. dispatch keeps one HistoryStore open for the whole run: it logs possible
 * cross-source duplicates, stops if the history add fails, then splits the matched rule actions by
 * destination type. Push actions become ForwardingWorker jobs for trusted, relay-paired devices.
 * For every SMS action, a job is created whatever SmsAutomationGuard decides, but only an ALLOW
 * decision queues an SmsForwardingWorker. For RCS-typed messages, recordRcsFilterResult adds one
 * RCS_FILTER_RESULT summary to the diagnostics.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.forwarding.EnvelopeVersionSelector
import com.alremex.smsforwarder.forwarding.ForwardingDestinationType
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.ForwardingRuleEvaluator
import com.alremex.smsforwarder.forwarding.ForwardingRuleRepository
import com.alremex.smsforwarder.forwarding.ForwardingWorker
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import com.alremex.smsforwarder.relay.RelayPairingStateStore
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own; each call builds fresh store and repository instances from the
 * application context.
 */
object IncomingMessageDispatcher {
    /**
     * Public entry point that passes no RCS metadata, so the RCS summary leaves out the sender and
     * title presence fields.
     */
    fun dispatch(context: Context, message: Message) {
        dispatch(context, message, null)
    }

    internal fun dispatch(
        context: Context,
        message: Message,
        rcsMetadata: RcsDiagnosticMetadata?
    ) {
        // Every store and WorkManager gets the application context, not the caller's context,
        // because the application context lives as long as the process.
        val appContext = context.applicationContext
        // The source enum name prefixes most event names; for example, a message from
        // RCS_NOTIFICATION logs RCS_NOTIFICATION_HISTORY_SAVED.
        val sourcePrefix = message.source.name
        // This device's id is used both for the history entry and to exclude this device from the
        // push targets.
        val deviceId = DeviceIdentityStore(appContext).getOrCreate().deviceId
        // use closes the store on every exit, including both early returns.
        HistoryStore(appContext).use { store ->
            val duplicateAssessment = CrossSourceDuplicateAnalyzer.assess(message, store.list())
            if (duplicateAssessment.decision == CrossSourceDuplicateAnalyzer.Decision.UNCONFIRMED_CANDIDATE) {
                MessageReceiveDiagnosticStore.record(
                    appContext,
                    "MMS_RCS_DUPLICATE_CANDIDATE",
                    "historySource=${duplicateAssessment.historySource?.name ?: "UNKNOWN"}",
                    "candidateSource=${duplicateAssessment.candidateSource?.name ?: "UNKNOWN"}",
                    "identityStatus=UNAVAILABLE",
                    "duplicateAction=PRESERVED",
                    "senderMatched=${duplicateAssessment.senderMatch}",
                    "contentOverlap=${duplicateAssessment.contentOverlap}"
                )
            }
            // A failed add counts as a duplicate, so no rules are evaluated, no jobs are made, and
            // the stored status is left alone.
            if (!store.add(deviceId, message)) {
                MessageReceiveDiagnosticStore.record(appContext, "${sourcePrefix}_DUPLICATE")
                recordRcsFilterResult(
                    appContext,
                    message,
                    rcsMetadata,
                    historySaved = false,
                    recipientCount = 0,
                    forwardingJobCreated = false,
                    failureStage = "DUPLICATE"
                )
                return
            }
            // Both bodyPresent and searchableContentPresent come from the text alone; a subject
            // does not count as searchable content.
            MessageReceiveDiagnosticStore.record(
                appContext,
                "${sourcePrefix}_HISTORY_SAVED",
                "senderPresent=${message.sender.isNotBlank()}",
                "subjectPresent=${!message.subject.isNullOrBlank()}",
                "bodyPresent=${message.text.isNotBlank()}",
                "searchableContentPresent=${message.text.isNotBlank()}"
            )

            val forwardingRules = ForwardingRuleRepository(appContext).listRules()
            // The RCS summary is computed once, before matching, and reused by both the no-match
            // record and the final record.
            val rcsDiagnostic = if (message.messageType == MessageType.RCS) {
                ForwardingRuleEvaluator.diagnosticSummary(message, forwardingRules)
            } else null
            val matchedActions = ForwardingRuleEvaluator.matchedActions(message, forwardingRules)
            // With no matching action, the entry is marked NOT_FORWARDED and nothing is queued.
            if (matchedActions.isEmpty()) {
                MessageReceiveDiagnosticStore.record(appContext, "${sourcePrefix}_RULE_NOT_MATCHED")
                rcsDiagnostic?.let {
                    recordRcsFilterResult(
                        appContext,
                        message,
                        rcsMetadata,
                        historySaved = true,
                        diagnostic = it,
                        recipientCount = 0,
                        forwardingJobCreated = false,
                        failureStage = it.failureStage
                    )
                }
                store.updateStatus(message.messageId, "NOT_FORWARDED")
                return
            }
            MessageReceiveDiagnosticStore.record(appContext, "${sourcePrefix}_RULE_MATCHED")

            val pushActions = matchedActions
                .filter { it.destination.type == ForwardingDestinationType.PUSH_DEVICE }
            // For push destinations, the value is the target device id; the set merges several
            // rules that name the same device.
            val requestedPushIds = pushActions
                .map { it.destination.value }
                .toSet()
            // Push targets must be trusted, paired, not this device, and named by a matched rule.
            val trustedTargets = TrustedDeviceRepository(AndroidPairingStorage(appContext))
                .allDevices()
                .filter { device ->
                    device.state == TrustState.TRUSTED &&
                        device.deviceId != deviceId &&
                        device.deviceId in requestedPushIds &&
                        isCanonicalUuid(device.deviceId) &&
                        RelayPairingStateStore(appContext).isPaired(device.deviceId)
                }
            // Set by any push job and by every SMS action, including ones the loop guard blocks,
            // so blocked SMS forwards do not mark the entry NOT_FORWARDED.
            var hasEligibleRecipient = false
            if (requestedPushIds.isNotEmpty()) {
                val forwardingJobs = ForwardingJobRepository(appContext)
                // An existing job for this message and recipient is reused instead of creating a
                // second one, so a repeat dispatch yields one job per recipient.
                trustedTargets.forEach { recipient ->
                    val existingJob = forwardingJobs.getJobsForHistory(message.messageId)
                        .firstOrNull { it.recipientDeviceId == recipient.deviceId }
                    // first cannot throw here, because the filter only kept devices whose id is in
                    // requestedPushIds; when several rules name one device, the first one's
                    // template wins.
                    val action = pushActions
                        .first { it.destination.value == recipient.deviceId }
                    // The envelope version is chosen per recipient only when a job is created; a
                    // reused job keeps the version it was created with.
                    val job = existingJob
                        ?: forwardingJobs.create(
                            historyMessageId = message.messageId,
                            recipientDeviceId = recipient.deviceId,
                            envelopeProtocolVersion = EnvelopeVersionSelector.select(recipient),
                            template = action.template
                        )
                    // This event is logged even when an existing job was reused.
                    MessageReceiveDiagnosticStore.record(appContext, "${sourcePrefix}_PUSH_JOB_CREATED")
                    RelayDiagnosticStore.record(
                        appContext,
                        "source=AUTO_SMS selectedEnvelopeProtocolVersion=${job.envelopeProtocolVersion}"
                    )
                    enqueuePush(appContext, job.jobId)
                    hasEligibleRecipient = true
                }
            }
            matchedActions
                .filter { it.destination.type == ForwardingDestinationType.SMS_PHONE }
                .forEach { action ->
                    val destination = action.destination
                    val jobs = SmsForwardingJobRepository(appContext)
                    // The guard looks at sender, destination, rule id and body. Its decision
                    // decides whether the job is queued or marked failed; it does not stop the job
                    // from being recorded.
                    val decision = SmsAutomationGuard.inspect(
                        appContext,
                        message.sender,
                        destination.value,
                        ruleId = action.ruleId,
                        messageBody = message.text
                    )
                    // createIfAbsent is called before the decision is checked, so even blocked
                    // attempts leave a job, marked failed with a loop-guard or paused reason.
                    val job = jobs.createIfAbsent(
                        historyMessageId = message.messageId,
                        phoneNumber = destination.value,
                        subscriptionId = destination.subscriptionId,
                        template = action.template
                    )
                    when (decision) {
                        // Only ALLOW queues the SMS worker; the other three branches only mark the
                        // job failed and log the reason.
                        SmsAutomationDecision.ALLOW -> {
                            MessageReceiveDiagnosticStore.record(appContext, "SMS_PHONE_JOB_CREATED")
                            enqueueSms(appContext, job.jobId)
                        }
                        SmsAutomationDecision.RECIPROCAL -> {
                            jobs.markFailed(job.jobId, "loop_guard_reciprocal")
                            MessageReceiveDiagnosticStore.record(appContext, "LOOP_GUARD_RECIPROCAL")
                        }
                        SmsAutomationDecision.REPEAT -> {
                            jobs.markFailed(job.jobId, "loop_guard_repeat")
                            MessageReceiveDiagnosticStore.record(appContext, "LOOP_GUARD_REPEAT")
                        }
                        SmsAutomationDecision.PAUSED -> {
                            jobs.markFailed(job.jobId, "automation_paused")
                            MessageReceiveDiagnosticStore.record(appContext, "SMS_AUTOMATION_PAUSED")
                        }
                    }
                    hasEligibleRecipient = true
                }
            // Reached only when no push target qualified and there were no SMS actions.
            if (!hasEligibleRecipient) {
                MessageReceiveDiagnosticStore.record(appContext, "${sourcePrefix}_PUSH_TARGET_UNAVAILABLE")
                store.updateStatus(message.messageId, "NOT_FORWARDED")
            }
            // The recipient count adds trusted push targets to SMS actions; for example, 2 trusted
            // devices and 1 SMS action give 3, even if the guard blocked the SMS.
            rcsDiagnostic?.let {
                recordRcsFilterResult(
                    appContext,
                    message,
                    rcsMetadata,
                    historySaved = true,
                    diagnostic = it,
                    recipientCount = trustedTargets.size +
                        matchedActions.count { it.destination.type == ForwardingDestinationType.SMS_PHONE },
                    forwardingJobCreated = hasEligibleRecipient,
                    failureStage = if (hasEligibleRecipient) "NONE" else "RECIPIENT"
                )
            }
        }
    }

    /**
     * Returns at once for non-RCS messages. Values from the diagnostic summary take precedence
     * over the separate match flags, and null flags are left out of the record.
     */
    private fun recordRcsFilterResult(
        context: Context,
        message: Message,
        metadata: RcsDiagnosticMetadata?,
        historySaved: Boolean,
        typeMatched: Boolean? = null,
        sourceMatched: Boolean? = null,
        senderMatched: Boolean? = null,
        keywordMatched: Boolean? = null,
        ruleMatched: Boolean? = null,
        diagnostic: ForwardingRuleEvaluator.DiagnosticSummary? = null,
        recipientCount: Int,
        forwardingJobCreated: Boolean,
        failureStage: String?
    ) {
        if (message.messageType != MessageType.RCS) return
        // rcsClassified is true only for the RCS_NOTIFICATION source, so an RCS-typed message from
        // another source records false. relayStatus is always NOT_ATTEMPTED here.
        val fields = mutableListOf(
            "rcsClassified=${message.source == MessageSource.RCS_NOTIFICATION}",
            "historySaved=$historySaved",
            "recipientCount=$recipientCount",
            "forwardingJobCreated=$forwardingJobCreated",
            "failureStage=$failureStage",
            "relayStatus=NOT_ATTEMPTED"
        )
        metadata?.let {
            fields += listOf(
                "senderAddressPresent=${it.senderAddressPresent}",
                "senderDisplayNamePresent=${it.senderDisplayNamePresent}",
                "conversationTitlePresent=${it.conversationTitlePresent}"
            )
        }
        // A flag with a null value is dropped, and a flag whose stage was not evaluated reads
        // NOT_EVALUATED. For example, keywordMatched=false with keywordEvaluated=false becomes
        // "keywordMatched=NOT_EVALUATED". On the duplicate path, every flag is null, so none is
        // written.
        fields += listOfNotNull(
            ("typeMatched" to (diagnostic?.typeMatched ?: typeMatched)).diagnosticText(
                diagnostic?.typeEvaluated ?: true
            ),
            ("sourceMatched" to (diagnostic?.sourceMatched ?: sourceMatched)).diagnosticText(
                diagnostic?.sourceEvaluated ?: true
            ),
            ("senderMatched" to (diagnostic?.senderMatched ?: senderMatched)).diagnosticText(
                diagnostic?.senderEvaluated ?: true
            ),
            ("keywordMatched" to (diagnostic?.keywordMatched ?: keywordMatched)).diagnosticText(
                diagnostic?.keywordEvaluated ?: true
            ),
            ("ruleMatched" to (diagnostic?.ruleMatched ?: ruleMatched)).diagnosticText()
        )
        diagnostic?.let {
            fields += listOf(
                "activeRuleCount=${it.activeRuleCount}",
                "rcsTypeAllowedRuleCount=${it.rcsTypeAllowedRuleCount}",
                "typeMatchedRuleCount=${it.typeMatchedRuleCount}",
                "finalMatchedRuleCount=${it.finalMatchedRuleCount}"
            )
        }
        // The field list is spread into the recorder's vararg parameters.
        MessageReceiveDiagnosticStore.record(
            context,
            "RCS_FILTER_RESULT",
            *fields.toTypedArray()
        )
    }

    /**
     * The job id becomes a unique work name under KEEP, so queuing the same job again while it is
     * still pending is ignored. Retries back off exponentially from 30 seconds.
     */
    private fun enqueuePush(context: Context, jobId: String) {
        val request = OneTimeWorkRequest.Builder(ForwardingWorker::class.java)
            .setInputData(ForwardingWorker.inputData(jobId))
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            ForwardingWorker.uniqueWorkName(jobId),
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Follows the same queuing rules as enqueuePush: a unique name per job, KEEP, and exponential
     * backoff from 30 seconds.
     */
    private fun enqueueSms(context: Context, jobId: String) {
        val request = OneTimeWorkRequest.Builder(SmsForwardingWorker::class.java)
            .setInputData(SmsForwardingWorker.inputData(jobId))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            SmsForwardingWorker.uniqueWorkName(jobId),
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Requires 36 characters and an exact round trip through UUID. UUID.toString gives lowercase
     * hex, so an uppercase id fails. A malformed string makes fromString throw, which counts as
     * false, and a short form such as 1-1-1-1-1 fails the length check.
     */
    private fun isCanonicalUuid(value: String): Boolean =
        value.length == 36 &&
            runCatching { UUID.fromString(value).toString() == value }
                .getOrDefault(false)

    /**
     * Presence-only flags about the RCS notification; they are written only into the RCS filter
     * record.
     */
    internal data class RcsDiagnosticMetadata(
        val senderAddressPresent: Boolean,
        val senderDisplayNamePresent: Boolean,
        val conversationTitlePresent: Boolean
    )

    /**
     * Turns a name and nullable flag into a name=value field, or into null when the flag is null,
     * so that listOfNotNull drops it.
     */
    private fun Pair<String, Boolean?>.diagnosticText(evaluated: Boolean = true): String? =
        second?.let { "${first}=${if (evaluated) it else "NOT_EVALUATED"}" }
}
