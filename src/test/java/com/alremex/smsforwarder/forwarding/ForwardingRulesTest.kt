/*
 * Specifies the forwarding rules and jobs by observable results alone: what validation normalizes
 * or refuses, how the evaluator combines conditions and reports where a match failed, and how
 * templates render. The repository tests drive a job through allowed and refused state moves, and
 * a null return marks a refused move. The worker tests give ForwardingWorker.processJob a fake
 * dependency set whose send can be made to throw. They then read the stored job back to see which
 * status and error code each relay failure produced.
 */
package com.alremex.smsforwarder.forwarding

import android.app.Application
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.crypto.EncryptedMessageEnvelope
import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedRemoteDevice
import com.alremex.smsforwarder.relay.RelayApiClient.RelayApiException
import com.alremex.smsforwarder.sms.Message
import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType
import java.io.IOException
import java.util.UUID
import java.util.regex.PatternSyntaxException
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwardingRulesTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() = TestEnv.stop()

    private val device = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val other = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    /**
     * Shared starting rule: enabled, with a valid id and name. Its default type, source and
     * condition fields are what the evaluator tests rely on.
     */
    private val base = ForwardingRule(id = "6ba7b810-9dad-11d1-80b4-00c04fd430c8", name = "r", enabled = true)

    /**
     * The message type follows the source, so an SMS source gives an SMS message and any other
     * source gives an RCS message.
     */
    private fun sms(sender: String, text: String, source: MessageSource = MessageSource.SMS, alternates: List<String> = emptyList()) =
        Message(sender = sender, text = text, timestampMillis = 0, source = source, senderAlternates = alternates,
            messageType = if (source == MessageSource.SMS) MessageType.SMS else MessageType.RCS)

    @Test
    fun validateNormalizesDestinationsAndRefusesBrokenRules() {
        // Validation trims the name, trims and dedupes each keyword group (" otp" and "otp "
        // become one "otp") and trims push ids. It reduces the phone "+82 10-1234-5678" to
        // "01012345678" while keeping its subscription "2".
        val valid = base.copy(
            name = "  Bank  ",
            keywordGroups = listOf(listOf(" otp", "otp ")),
            destinations = listOf(
                ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, " $device "),
                ForwardingDestination(ForwardingDestinationType.SMS_PHONE, "+82 10-1234-5678", "2"),
            ),
            recipientDeviceIds = listOf(other),
        ).validate()
        assertEquals("Bank", valid.name)
        assertEquals(listOf(listOf("otp")), valid.keywordGroups)
        assertEquals(listOf(device, "01012345678"), valid.destinations.map { it.value })
        // Explicit destinations win, and the recipients are rebuilt from their push entries.
        assertEquals(listOf(device), valid.recipientDeviceIds)
        // Without destinations, recipientDeviceIds become push destinations.
        assertEquals(listOf(ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, other)),
            base.copy(recipientDeviceIds = listOf(other)).validate().destinations)

        // Builds an SMS phone destination with an optional subscription id, for the refused cases
        // below.
        val phone = { value: String, sub: String? -> ForwardingDestination(ForwardingDestinationType.SMS_PHONE, value, sub) }
        // Each rule breaks one rule. The cases are a non-UUID id, a blank name, a name still 128
        // characters after trimming, no message types, a repeated source, an empty keyword group
        // and a blank sender. Then come a repeated recipient, two phone forms that normalize to
        // the same number even with different subscriptions, a non-numeric subscription, text that
        // is not a number, and a push destination carrying a subscription.
        listOf(
            base.copy(id = "1-2-3-4-5"),
            base.copy(name = " "),
            base.copy(name = "x".repeat(128) + " "),
            base.copy(messageTypes = emptyList()),
            base.copy(sources = listOf(MessageSource.SMS, MessageSource.SMS)),
            base.copy(keywordGroups = listOf(emptyList())),
            base.copy(senders = listOf(" ")),
            base.copy(recipientDeviceIds = listOf(device, device)),
            base.copy(destinations = listOf(phone("010-1234-5678", null), phone("01012345678", "1"))),
            base.copy(destinations = listOf(phone("01012345678", "SIM1"))),
            base.copy(destinations = listOf(phone("call me", null))),
            base.copy(destinations = listOf(ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, device, "1"))),
        ).forEach { rule -> assertThrows(rule.toString(), IllegalArgumentException::class.java) { rule.validate() } }
    }

    @Test
    fun evaluatorCombinesSendersAndKeywordsByConditionMode() {
        // The sender "bank" matches "MyBank" and the keyword "code" matches "CODE". Both
        // comparisons ignore case and match a part of the text.
        val rule = base.copy(senders = listOf("bank"), keywords = listOf("code"))
        val both = sms("MyBank", "Your CODE is 1")
        val senderOnly = sms("MyBank", "hello")
        assertTrue(ForwardingRuleEvaluator.matches(both, rule))
        // In the default mode both sender and keyword must match, so "hello" from MyBank fails.
        // ANY mode on the next line lets the sender alone carry it.
        assertFalse(ForwardingRuleEvaluator.matches(senderOnly, rule))
        assertTrue(ForwardingRuleEvaluator.matches(senderOnly, rule.copy(conditionMode = ForwardingConditionMode.ANY)))
        assertFalse(ForwardingRuleEvaluator.matches(sms("shop", "hello"), rule.copy(conditionMode = ForwardingConditionMode.ANY)))
        assertFalse(ForwardingRuleEvaluator.matches(both, rule.copy(enabled = false)))
        // keywordMatch ALL needs every keyword; a rule with no conditions matches on type alone.
        assertFalse(ForwardingRuleEvaluator.matches(both, rule.copy(keywords = listOf("code", "otp"), keywordMatch = FilterMatchMode.ALL)))
        // Without keywordMatch ALL, one keyword of several is enough.
        assertTrue(ForwardingRuleEvaluator.matches(both, rule.copy(keywords = listOf("code", "otp"))))
        // base has no sender or keyword condition, so any SMS matches it, but its default types do
        // not take an RCS_NOTIFICATION message.
        assertTrue(ForwardingRuleEvaluator.matches(senderOnly, base))
        assertFalse(ForwardingRuleEvaluator.matches(sms("a", "b", MessageSource.RCS_NOTIFICATION), base))
    }

    @Test
    fun keywordGroupsAreAndedAndOverrideConditionMode() {
        // Terms inside a group are alternatives (otp or code), while the groups themselves must
        // all match.
        val rule = base.copy(
            keywordGroups = listOf(listOf("otp", "code"), listOf("bank")),
            senders = listOf("shop"),
            conditionMode = ForwardingConditionMode.ANY,
        )
        assertTrue(ForwardingRuleEvaluator.matches(sms("shop", "bank Code 12"), rule))
        // "code 12" satisfies the first group but has no "bank", so it fails.
        assertFalse(ForwardingRuleEvaluator.matches(sms("shop", "code 12"), rule))
        // With groups, the sender must still match even in ANY mode.
        assertFalse(ForwardingRuleEvaluator.matches(sms("other", "bank code"), rule))
    }

    @Test
    fun sourcesAndSenderAlternatesDecideTheMatch() {
        // The sender condition is a number written with a hyphen, while the message's display
        // sender is a name. Only its alternate number can match.
        val rcs = base.copy(messageTypes = listOf(ForwardingMessageType.RCS), sources = listOf(MessageSource.RCS_NOTIFICATION),
            senders = listOf("1234-5678"))
        val byAlternate = sms("Mom", "hi", MessageSource.RCS_NOTIFICATION, listOf("+82 10 1234 5678"))
        assertTrue(ForwardingRuleEvaluator.matches(byAlternate, rcs))
        assertFalse(ForwardingRuleEvaluator.matches(byAlternate.copy(senderAlternates = emptyList()), rcs))
        // Changing only the source drops the match, because the rule lists RCS_NOTIFICATION as its
        // one source.
        assertFalse(ForwardingRuleEvaluator.matches(byAlternate.copy(source = MessageSource.APP_NOTIFICATION), rcs))
        // diagnosticSummary names the first stage that failed. A wrong source reports SOURCE; with
        // the right source but no alternates, the sender check is what fails.
        assertEquals("SOURCE", ForwardingRuleEvaluator.diagnosticSummary(byAlternate.copy(source = MessageSource.APP_NOTIFICATION), listOf(rcs)).failureStage)
        assertEquals("SENDER", ForwardingRuleEvaluator.diagnosticSummary(byAlternate.copy(senderAlternates = emptyList()), listOf(rcs)).failureStage)
    }

    @Test
    fun matchedActionsDedupeNormalizedNumbersKeepingTheFirstRule() {
        // Both rules match any SMS. Their numbers differ in writing but both normalize to
        // "01012345678".
        val first = base.copy(destinations = listOf(ForwardingDestination(ForwardingDestinationType.SMS_PHONE, "010-1234-5678")))
        val second = base.copy(id = "9b2e8c1e-6f63-4c1b-8d7e-1f0a2b3c4d5e",
            destinations = listOf(ForwardingDestination(ForwardingDestinationType.SMS_PHONE, "+82 10 1234 5678")),
            recipientDeviceIds = listOf(device))
        val actions = ForwardingRuleEvaluator.matchedActions(sms("a", "b"), listOf(first, second))
        // Only one action comes back, and it belongs to `first`, so deduplication keeps the
        // earliest rule's destination.
        assertEquals(listOf(first.id to "01012345678"), actions.map { it.ruleId to it.destination.value })
        // `second` lists `device` in recipientDeviceIds, but its explicit destinations hold no
        // push entry, so no recipient device id is returned.
        assertEquals(emptySet<String>(), ForwardingRuleEvaluator.matchedRecipientDeviceIds(sms("a", "b"), listOf(second)))
    }

    @Test
    fun templateModesAndPlaceholders() {
        // The body holds its own "{x}", which shows what each mode does with braces already in the
        // text.
        val message = sms("010", "본문 {x}")
        val fields = ForwardingTemplate(prefix = "[{발신자}] ", suffix = " ({출처})", replacement = "R {원문}", custom = "{출처}:{원문}{y}")
        // The default mode sends the body unchanged, braces included.
        assertEquals("본문 {x}", fields.render(message))
        // PREFIX_SUFFIX fills {발신자} with the sender and {출처} with the source name around the
        // untouched body.
        assertEquals("[010] 본문 {x} (SMS)", fields.copy(mode = ForwardingTemplateMode.PREFIX_SUFFIX).render(message))
        // In REPLACEMENT and CUSTOM the body's "{x}" and the unknown "{y}" both drop out, so "R
        // {원문}" renders as "R 본문 " with a trailing space.
        assertEquals("R 본문 ", fields.copy(mode = ForwardingTemplateMode.REPLACEMENT).render(message))
        assertEquals("SMS:본문 ", fields.copy(mode = ForwardingTemplateMode.CUSTOM).render(message))
        // placeholderType reports one class for the whole template. One {시간} gives TIME, different
        // placeholders across fields give MULTIPLE, and these default-mode fields give UNKNOWN.
        assertEquals("UNKNOWN", fields.placeholderType())
        assertEquals("TIME", ForwardingTemplate(custom = "{시간}").placeholderType())
        assertEquals("MULTIPLE", ForwardingTemplate(prefix = "{시간}", custom = "{원문}").placeholderType())
        // A failure that is not a RenderFailure is classified without its message.
        assertEquals(listOf("renderStage=UNKNOWN", "exceptionType=PATTERN", "placeholderType=NONE"),
            ForwardingTemplate().failureDiagnostics(PatternSyntaxException("secret", "x", 0)).toList())
        val failure = ForwardingTemplate.RenderFailure("TIME_FORMAT", "INDEX", "TIME", IllegalStateException())
        // A RenderFailure supplies its own stage, and that stage comes first in the diagnostics.
        assertEquals("renderStage=TIME_FORMAT", ForwardingTemplate().failureDiagnostics(failure)[0])
    }

    @Test
    fun migrationDisablesOnlyEnabledRulesWithoutRecipients() {
        val noTarget = base
        val withTarget = base.copy(recipientDeviceIds = listOf(device))
        val disabled = base.copy(enabled = false)
        // Only an enabled rule without recipients is switched off. The other two come back as the
        // same instances, not copies.
        val migrated = ForwardingRuleMigration.disableRulesWithoutRecipients(listOf(noTarget, withTarget, disabled))
        assertEquals(listOf(false, true, false), migrated.map { it.enabled })
        assertSame(withTarget, migrated[1])
        assertSame(disabled, migrated[2])
    }

    @Test
    fun phoneNumberNormalization() {
        // Separators are stripped, and a +82 or 0082 mobile number becomes its 010 form. Other
        // international forms keep or drop the plus exactly as listed. Too-short input or input
        // with letters gives null.
        mapOf(
            " +82 10-1234-5678 " to "01012345678",
            "0082 10 1234 5678" to "01012345678",
            "+82 2 123" to "822123",
            "0044 20" to "4420",
            "+1 (555) 123" to "+1555123",
            "+1 2" to null,
            "010-12a4" to null,
            "MyBank" to null,
        ).forEach { (raw, expected) -> assertEquals(raw, expected, ForwardingPhoneNumber.normalize(raw)) }
    }

    @Test
    fun pushJobRepositoryAllowsOnlyItsStatePath() {
        val repository = ForwardingJobRepository(app)
        val job = repository.create("h1", device, createdAtMillis = 10)
        // A PENDING job cannot jump to RELAYED or FAILED; a refused move returns null and changes
        // nothing.
        assertNull(repository.markRelayed(job.jobId))
        assertNull(repository.markFailed(job.jobId))
        // Claiming the job moves it to PROCESSING and counts the attempt. A second claim while
        // PROCESSING is refused, so a job runs once at a time.
        val claimed = repository.markProcessing(job.jobId, 20)!!
        assertEquals(1, claimed.attemptCount)
        assertNull(repository.markProcessing(job.jobId))
        // Unknown error text collapses to the generic code.
        assertEquals("forwarding_failed", repository.markFailed(job.jobId, "boom at line 3")!!.lastError)
        val reset = repository.resetToPending(job.jobId, nextAttemptAtMillis = 99)!!
        assertEquals(ForwardingJobStatus.PENDING to "forwarding_failed", reset.status to reset.lastError)
        assertNull(repository.markProcessing(job.jobId)!!.lastError)
        assertEquals(ForwardingJobStatus.RELAYED, repository.markRelayed(job.jobId)!!.status)
        // Once RELAYED, a job cannot be reset to PENDING, but it may still move on to DELIVERED.
        assertNull(repository.resetToPending(job.jobId))
        assertEquals(ForwardingJobStatus.DELIVERED, repository.markDelivered(job.jobId)!!.status)
        // The first envelope id and timestamp stay.
        repository.setEnvelopeMessageId(job.jobId, "a")
        repository.setEnvelopeCreatedAtMillis(job.jobId, 5)
        repository.setEnvelopeMessageId(job.jobId, "b")
        val stored = repository.setEnvelopeCreatedAtMillis(job.jobId, 6)!!
        assertEquals("a" to 5L, stored.envelopeMessageId to stored.envelopeCreatedAtMillis)
        // Pending jobs come back due-first, whatever their creation order.
        val late = repository.create("h2", device, createdAtMillis = 1, nextAttemptAtMillis = 50)
        val early = repository.create("h3", device, createdAtMillis = 2, nextAttemptAtMillis = 40)
        // Pending jobs are ordered by nextAttemptAtMillis (40 before 50), not by creation time (1
        // before 2).
        assertEquals(listOf(early.jobId, late.jobId), repository.getPendingJobs().map { it.jobId })
        // Overwriting the stored value with a plain JSON list makes allJobs throw instead of
        // returning an empty list. clearAll still succeeds and leaves the store readable.
        app.getSharedPreferences("forwarding_jobs", Context.MODE_PRIVATE).edit().putString("jobs", "{\"jobs\":[]}").commit()
        assertThrows(IllegalArgumentException::class.java) { repository.allJobs() }
        assertTrue(repository.clearAll())
        assertEquals(emptyList<ForwardingJob>(), repository.allJobs())
    }

    @Test
    fun smsJobRepositoryRecordsPartsAndTimeouts() {
        val repository = SmsForwardingJobRepository(app)
        val job = repository.createIfAbsent("h1", "010", createdAtMillis = 0)
        // A job is keyed by hash, number and subscription. A different template returns the same
        // job, but a different subscription makes a new one.
        assertEquals(job, repository.createIfAbsent("h1", "010", template = ForwardingTemplate(ForwardingTemplateMode.CUSTOM)))
        assertTrue(repository.createIfAbsent("h1", "010", subscriptionId = "1").jobId != job.jobId)
        // createManual always makes a new job, even for a hash that already has one.
        assertTrue(repository.createManual("h1", "010").jobId != job.jobId)
        // A part result before markSending is not accepted, because the part count is not known
        // yet.
        assertFalse(repository.recordPartResult(job.jobId, 0, true).accepted)
        // markSending fixes the part count at 3, so valid part indexes are 0 to 2. A second
        // markSending is refused.
        assertEquals(3, repository.markSending(job.jobId, 3, 0)!!.partCount)
        assertNull(repository.markSending(job.jobId, 3))
        // One of three parts succeeding leaves the job SENDING.
        assertEquals(SmsForwardingJobStatus.SENDING, repository.markPartResult(job.jobId, 0, true, nowMillis = 0)!!.status)
        // Index 3 lies outside the three parts, so it is refused.
        assertFalse(repository.recordPartResult(job.jobId, 3, true).accepted)
        // One failed part fails the whole job, and the raw error text is replaced by
        // "sms_send_failed".
        val failed = repository.recordPartResult(job.jobId, 1, false, "stack trace", nowMillis = 0)
        assertEquals(SmsForwardingJobStatus.FAILED to "sms_send_failed", failed.job!!.status to failed.job!!.lastError)
        // A later part of a failed job is still recorded; a repeated part is a duplicate.
        assertTrue(repository.recordPartResult(job.jobId, 2, true).accepted)
        assertEquals(true to false, repository.recordPartResult(job.jobId, 1, true).let { it.duplicate to it.accepted })
        assertEquals(SmsForwardingJobStatus.FAILED, repository.get(job.jobId)!!.status)

        val sent = repository.createManual("h2", "011", createdAtMillis = 0)
        repository.markSending(sent.jobId, 1, 0)
        // With a part count of 1, one success completes the job as SENT. Neither a failure nor
        // UNKNOWN can then replace it.
        assertEquals(SmsForwardingJobStatus.SENT, repository.markPartResult(sent.jobId, 0, true, nowMillis = 0)!!.status)
        assertNull(repository.markFailed(sent.jobId, "SMS_SEND_TIMEOUT"))
        assertNull(repository.markUnknown(sent.jobId))

        val stale = repository.createManual("h3", "012", createdAtMillis = 0)
        // Sending starts at 1_000 ms.
        repository.markSending(stale.jobId, 2, nowMillis = 1_000)
        // At 300_999 only 299_999 ms have passed, so nothing is stale. At 301_000 the gap reaches
        // 300_000 ms and the job becomes UNKNOWN with SMS_SEND_TIMEOUT.
        assertEquals(emptyList<SmsForwardingJob>(), repository.markStaleSendingAsUnknown(300_999))
        val unknown = repository.markStaleSendingAsUnknown(301_000).single()
        assertEquals(SmsForwardingJobStatus.UNKNOWN to "SMS_SEND_TIMEOUT", unknown.status to unknown.lastError)
    }

    @Test
    fun jobRepositoriesKeepChangesMadeThroughSeparateInstancesOnSeveralThreads() {
        // Eight threads each make five jobs in both repositories, each thread through its own
        // repository instances. All 40 jobs must survive with their updated status, so writes from
        // separate instances may not overwrite one another.
        val threads = List(8) { n ->
            Thread {
                val push = ForwardingJobRepository(app)
                val sms = SmsForwardingJobRepository(app)
                repeat(5) { i ->
                    push.markProcessing(push.create("h$n-$i", device).jobId)
                    sms.markSending(sms.createIfAbsent("h$n-$i", "010").jobId, 1)
                }
            }
        }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)
        assertEquals(List(40) { ForwardingJobStatus.PROCESSING }, ForwardingJobRepository(app).allJobs().map { it.status })
        assertEquals(List(40) { SmsForwardingJobStatus.SENDING }, SmsForwardingJobRepository(app).allJobs().map { it.status })
    }

    /**
     * Fake dependencies for processJob. Every device is trusted and encryption keeps the given
     * message id. send records the id before throwing the set failure, so failed attempts are
     * counted too.
     */
    private class Deps(var failure: Exception? = null) : ForwardingJobDependencies {
        val sentIds = mutableListOf<String>()
        override val currentDeviceId = "4f6b1c2d-3e4f-4a5b-8c6d-7e8f9a0b1c2d"
        override fun history(messageId: String) = HistoryMessage(messageId, currentDeviceId, 1, 1, "010", "body")
        override fun trustedDevice(deviceId: String) =
            TrustedRemoteDevice(deviceId, "key", "fp", TrustState.TRUSTED, 0, null)
        override fun validatePublicKey(device: TrustedRemoteDevice) = device.publicKey
        override fun encrypt(history: HistoryMessage, recipientDeviceId: String, publicKey: String, messageId: String,
            protocolVersion: Int, createdAtMillis: Long) =
            EncryptedMessageEnvelope(protocolVersion, messageId, currentDeviceId, recipientDeviceId, "Y2lwaGVy", createdAtMillis)
        override fun send(envelope: EncryptedMessageEnvelope) {
            sentIds += envelope.messageId
            failure?.let { throw it }
        }
    }

    @Test
    fun workerMapsRelayErrorsToJobStates() {
        val repository = ForwardingJobRepository(app)
        // Each run creates a fresh job and returns both the worker's result and the job as stored
        // afterwards.
        fun run(error: Exception?): Pair<ForwardingWorker.ProcessingResult, ForwardingJob> {
            val job = repository.create("h", device)
            val result = ForwardingWorker.processJob(repository, Deps(error), job.jobId)
            return result to repository.get(job.jobId)!!
        }
        // A 409 with duplicate_message_id means the relay already holds this envelope, so the job
        // counts as RELAYED and complete.
        val duplicate = run(RelayApiException(409, "duplicate_message_id"))
        assertEquals(ForwardingWorker.ProcessingResult.COMPLETE to ForwardingJobStatus.RELAYED, duplicate.first to duplicate.second.status)
        // Rate limits, server errors and I/O errors put the job back to PENDING and ask for a
        // retry.
        listOf(RelayApiException(429, "rate_limited"), RelayApiException(503, "down"), IOException()).forEach {
            val retried = run(it)
            assertEquals(ForwardingWorker.ProcessingResult.RETRY to ForwardingJobStatus.PENDING, retried.first to retried.second.status)
        }
        // Authorization failures and other client errors, including a 409 with another code, fail
        // the job with no retry. Each error maps to its own stored code.
        mapOf(401 to "relay_auth_failed", 403 to "relay_auth_failed", 409 to "relay_rejected", 400 to "relay_rejected").forEach { (status, code) ->
            val failed = run(RelayApiException(status, "x"))
            assertEquals(ForwardingWorker.ProcessingResult.FAILED to code, failed.first to failed.second.lastError)
        }
        // A retry resends under the envelope id of the first attempt.
        val deps = Deps(IOException())
        val job = repository.create("h", device)
        // The first run fails with an I/O error and stores the envelope id. The second run
        // succeeds, and both sends used that one id.
        ForwardingWorker.processJob(repository, deps, job.jobId)
        deps.failure = null
        assertEquals(ForwardingWorker.ProcessingResult.COMPLETE, ForwardingWorker.processJob(repository, deps, job.jobId))
        assertEquals(1, deps.sentIds.distinct().size)
        // The recipient may not be this device.
        val self = repository.create("h", Deps().currentDeviceId)
        assertEquals(ForwardingWorker.ProcessingResult.FAILED, ForwardingWorker.processJob(repository, Deps(), self.jobId))
        assertEquals("target_device_unavailable", repository.get(self.jobId)!!.lastError)
    }

    @Test
    fun workerFailsAJobWhoseRetriesAreExhausted() {
        val job = ForwardingJobRepository(app).create("h", device)
        // A queued run with this attempt count would wait out a real-time backoff, so the worker
        // is built directly.
        val work = WorkManager.getInstance(app) as WorkManagerImpl
        // The parameters are built from WorkManager's own executor, database and factories, with
        // the run attempt count set to MAX_WORK_ATTEMPTS.
        val parameters = WorkerParameters(UUID.randomUUID(), ForwardingWorker.inputData(job.jobId), emptyList(),
            WorkerParameters.RuntimeExtras(), ForwardingWorker.MAX_WORK_ATTEMPTS, 0, work.configuration.executor,
            EmptyCoroutineContext, work.workTaskExecutor, work.configuration.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor))
        // At that attempt count doWork gives up with failure rather than retry, and it marks the
        // stored job FAILED with retry_exhausted.
        assertEquals(ListenableWorker.Result.failure(), ForwardingWorker(app, parameters).doWork())
        val stored = ForwardingJobRepository(app).get(job.jobId)!!
        assertEquals(ForwardingJobStatus.FAILED to "retry_exhausted", stored.status to stored.lastError)
    }
}
