/*
 * Checks the path from an incoming SMS to a forwarded SMS. receive saves a rule with one phone
 * destination, enqueues the incoming message and drains the work until a single forwarding job
 * exists; each test then reads that job's status and the text SmsManager was last asked to send.
 * The sent and delivery PendingIntents are fired by hand with a result code to play the radio's
 * callbacks, and a unique timeout work per job covers the case where none arrive. The last sent
 * text is cleared before each test, so sms() returns null unless that test's job really sent.
 */
package com.alremex.smsforwarder.sms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.telephony.SmsManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.forwarding.ForwardingDestination
import com.alremex.smsforwarder.forwarding.ForwardingDestinationType
import com.alremex.smsforwarder.forwarding.ForwardingRule
import com.alremex.smsforwarder.forwarding.ForwardingRuleRepository
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.forwarding.ForwardingTemplateMode
import com.alremex.smsforwarder.forwarding.SmsForwardingJob
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SmsServiceStandIn

@RunWith(RobolectricTestRunner::class)
class SmsForwardingWorkerTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = TestEnv.start()
        SmsServiceStandIn.install()
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
    }

    @After fun tearDown() = TestEnv.stop()

    /** Saves an SMS_PHONE rule to [phone] and dispatches an SMS from 010-1111-2222 through the app's queue. */
    private fun receive(phone: String, grant: Boolean = true): SmsForwardingJob {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        ForwardingRuleRepository(app).saveRule(
            ForwardingRule(
                name = "sms",
                enabled = true,
                destinations = listOf(ForwardingDestination(ForwardingDestinationType.SMS_PHONE, phone)),
                template = ForwardingTemplate(ForwardingTemplateMode.PREFIX_SUFFIX, prefix = "[{출처}] "),
            )
        )
        IncomingSmsWorker.enqueue(app, Message(sender = "010-1111-2222", text = "code 1234", timestampMillis = 1_000L))
        TestEnv.runWork()
        // single() fails the test if the rule produced no job or more than one.
        return SmsForwardingJobRepository(app).allJobs().single()
    }

    private fun status(job: SmsForwardingJob) = SmsForwardingJobRepository(app).get(job.jobId)!!.status

    private fun sms() = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams

    /**
     * Fires the callback with the given result code as the radio would, then drains the work it
     * starts, so the job status can be read right after.
     */
    private fun PendingIntent.result(code: Int) {
        send(app, code, null)
        TestEnv.runWork()
    }

    @Test fun sendsRenderedTextAndResultsMarkJobSent() {
        val job = receive("+82 10-3333-4444")
        val sent = sms()
        // The destination is normalized to local digits: +82 10-3333-4444 becomes 01033334444.
        assertEquals("01033334444", sent.destinationAddress)
        // The prefix's placeholder renders as SMS, and a sender line is put above the rendered
        // body.
        assertEquals("발신자: 010-1111-2222\n[SMS] code 1234", sent.text)
        // Until the sent callback arrives the job stays SENDING.
        assertEquals(SmsForwardingJobStatus.SENDING, status(job))

        // With both callbacks OK the job becomes SENT, delivery is logged, and the timeout check
        // scheduled at send time is cancelled.
        sent.sentIntent.result(Activity.RESULT_OK)
        sent.deliveryIntent.result(Activity.RESULT_OK)
        assertEquals(SmsForwardingJobStatus.SENT, status(job))
        val events = MessageReceiveDiagnosticStore.recent(app).joinToString("\n")
        assertTrue(events, "SMS_DELIVERY_CONFIRMED" in events && "SMS_TIMEOUT_SCHEDULED" in events)
        val timeout = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(SmsCallbackTimeoutWorker.uniqueWorkName(job.jobId)).get().single()
        assertEquals(WorkInfo.State.CANCELLED, timeout.state)
    }

    @Test fun loopGuardFailsReciprocalForward() {
        // The destination is the sender's own number, so the guard fails the job with its
        // loop-guard error before anything is sent.
        val job = receive("01011112222")
        assertEquals(SmsForwardingJobStatus.FAILED, status(job))
        assertEquals("loop_guard_reciprocal", SmsForwardingJobRepository(app).get(job.jobId)!!.lastError)
        assertNull(sms())
    }

    @Test fun deniedPermissionFailsJobWithErrorCode() {
        // Without SEND_SMS the worker fails, writing its error code into the output data, and the
        // job keeps the same code as lastError.
        val job = receive("01033334444", grant = false)
        assertEquals(SmsForwardingJobStatus.FAILED, status(job))
        val work = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(SmsForwardingWorker.uniqueWorkName(job.jobId)).get().single()
        assertEquals(WorkInfo.State.FAILED, work.state)
        assertEquals("SEND_SMS_PERMISSION_DENIED", work.outputData.getString("error_code"))
        assertEquals("SEND_SMS_PERMISSION_DENIED", SmsForwardingJobRepository(app).get(job.jobId)!!.lastError)
    }

    @Test fun sendWithoutResultBecomesUnknownAfterTimeout() {
        val job = receive("01033334444")
        assertEquals(SmsForwardingJobStatus.SENDING, status(job))
        val name = SmsCallbackTimeoutWorker.uniqueWorkName(job.jobId)
        val workManager = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().single().state)
        // WorkManager and the worker read the real clock, so the five minutes are passed in as an
        // earlier start to the same unique check.
        val startedAt = System.currentTimeMillis() - SmsCallbackTimeoutWorker.TIMEOUT_MILLIS
        workManager.enqueueUniqueWork(
            name,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SmsCallbackTimeoutWorker::class.java)
                .setInputData(SmsCallbackTimeoutWorker.inputData(job.jobId, startedAt)).build(),
        )
        TestEnv.runWork()
        assertEquals(SmsForwardingJobStatus.UNKNOWN, status(job))
        assertTrue(MessageReceiveDiagnosticStore.recent(app).any { "SMS_SEND_UNKNOWN" in it })
    }
}
