/*
 * Checks the application's start path. A crash handler must be installed, and the state a dead
 * process left behind must be recovered: the queued incoming message is dispatched and leaves the
 * pending queue, and the SMS job stuck in SENDING becomes UNKNOWN with a timeout diagnostic.
 */
package com.alremex.smsforwarder

import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus
import com.alremex.smsforwarder.relay.UncaughtExceptionDiagnostics
import com.alremex.smsforwarder.sms.Message
import com.alremex.smsforwarder.sms.MessageReceiveDiagnosticStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlremexApplicationTest {
    @After
    fun tearDown() = TestEnv.stop()

    @Test
    fun startCapturesCrashesRequeuesPendingMessagesAndMarksStaleSmsJobsUnknown() {
        val app = TestEnv.start() as AlremexApplication
        // The installed handler is a nested class of UncaughtExceptionDiagnostics, so its
        // enclosing class is compared.
        assertEquals(UncaughtExceptionDiagnostics::class.java, Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.enclosingClass)
        // Left behind by a process that died: a message still queued, and an SMS job still SENDING.
        val message = Message(sender = "01011112222", text = "left behind", timestampMillis = 1L)
        HistoryStore(app).use { it.savePendingMessage(message) }
        val jobs = SmsForwardingJobRepository(app)
        // Starting the job UNKNOWN_AFTER_MILLIS in the past makes it stale as soon as the app
        // starts.
        val before = System.currentTimeMillis() - SmsForwardingJobRepository.UNKNOWN_AFTER_MILLIS
        val job = jobs.createManual("history-1", "01022223333", createdAtMillis = before)
        jobs.markSending(job.jobId, 1, before)

        // onCreate runs again now that the leftover state exists, so its recovery steps see it.
        app.onCreate()
        // runWork runs the requeued IncomingSmsWorker so its effects can be checked.
        TestEnv.runWork()
        assertEquals(SmsForwardingJobStatus.UNKNOWN, jobs.get(job.jobId)!!.status)
        assertTrue(MessageReceiveDiagnosticStore.recent(app).any { "SMS_SEND_UNKNOWN" in it && "SMS_SEND_TIMEOUT" in it })
        HistoryStore(app).use {
            // The entry is in history with a final delivery status and the queue is empty, which
            // shows the worker dispatched and removed it.
            assertEquals("NOT_FORWARDED", it.get(message.messageId)!!.deliveryStatus)
            assertEquals(emptyList<String>(), it.pendingMessageIds())
        }
    }
}
