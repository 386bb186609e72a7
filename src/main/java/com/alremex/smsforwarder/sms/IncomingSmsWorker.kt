/*
 * Carries a received message from HistoryStore's encrypted pending queue to
 * IncomingMessageDispatcher through WorkManager. enqueue saves the message before it schedules
 * anything, so every scheduled run finds either the stored row or nothing left to do. Each run
 * dispatches the message and only then deletes the row. Unique work names built from the message
 * id keep at most one waiting or running worker per message, whether it came from enqueue or from
 * the restart sweep in enqueuePending.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alremex.smsforwarder.backup.HistoryStore
import java.util.concurrent.TimeUnit

/**
 * Hands each received message to IncomingMessageDispatcher. The message waits encrypted in
 * HistoryStore's pending queue until it has been dispatched, so a process death in between loses
 * nothing: enqueuePending puts it back on the queue at the next start.
 */
class IncomingSmsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Without an id there is nothing to look up, and a retry would not help, so the run fails
        // at once.
        val messageId = inputData.getString(KEY_MESSAGE_ID) ?: return Result.failure()
        // The prefix is declared outside the try so the catch block can use it. It becomes RCS
        // only once the stored message has been read, so an earlier failure is logged as SMS.
        var prefix = "SMS"
        return try {
            HistoryStore(applicationContext).use { store ->
                // Already dispatched and removed: nothing is left to do.
                val message = store.pendingMessage(messageId) ?: return Result.success()
                if (message.messageType == MessageType.RCS) prefix = "RCS"
                IncomingMessageDispatcher.dispatch(applicationContext, message, message.rcsMetadata())
                // The row is removed only after the dispatch returns. A dispatch that throws
                // leaves the message in the queue for the retry.
                store.removePendingMessage(messageId)
            }
            MessageReceiveDiagnosticStore.record(applicationContext, "${prefix}_WORKER_PROCESSED")
            Result.success()
        } catch (exception: Exception) {
            val attempts = "attemptCount=${runAttemptCount + 1}"
            // runAttemptCount starts at 0. With MAX_ATTEMPTS 5, attempts 1 to 4 return retry and
            // attempt 5 returns failure, which leaves the message in the pending queue.
            if (runAttemptCount + 1 < MAX_ATTEMPTS) {
                MessageReceiveDiagnosticStore.record(applicationContext, "${prefix}_WORKER_RETRY", attempts)
                Result.retry()
            } else {
                MessageReceiveDiagnosticStore.record(applicationContext, "${prefix}_WORKER_FAILED", attempts)
                Result.failure()
            }
        }
    }

    /**
     * Returns null only when all three flags are null, meaning the message did not come from a
     * notification. Otherwise a null flag counts as false, so (true, null, null) becomes (true,
     * false, false).
     */
    private fun Message.rcsMetadata(): IncomingMessageDispatcher.RcsDiagnosticMetadata? {
        if (rcsSenderAddressPresent == null && rcsSenderDisplayNamePresent == null &&
            rcsConversationTitlePresent == null
        ) {
            return null
        }
        return IncomingMessageDispatcher.RcsDiagnosticMetadata(
            senderAddressPresent = rcsSenderAddressPresent == true,
            senderDisplayNamePresent = rcsSenderDisplayNamePresent == true,
            conversationTitlePresent = rcsConversationTitlePresent == true,
        )
    }

    companion object {
        private const val KEY_MESSAGE_ID = "messageId"
        private const val MAX_ATTEMPTS = 5

        /** Keeps the message in the pending queue, then schedules its dispatch. */
        fun enqueue(context: Context, message: Message) {
            // check throws IllegalStateException when the save reports false, so an unsaved
            // message is never scheduled and the caller sees the failure. MmsProviderMonitor.scan
            // catches it and keeps its cursor.
            val saved = HistoryStore(context.applicationContext).use { it.savePendingMessage(message) }
            check(saved) { "pending message not saved" }
            schedule(context, message.messageId)
        }

        /** Schedules every message still in the pending queue; never throws at app start. */
        fun enqueuePending(context: Context) {
            // Any store or WorkManager error is swallowed here, so application start never fails
            // because of leftover messages.
            runCatching {
                val ids = HistoryStore(context.applicationContext).use { it.pendingMessageIds() }
                if (ids.isNotEmpty()) {
                    MessageReceiveDiagnosticStore.record(context, "SMS_RECEIVE_QUEUED", "pendingCount=${ids.size}")
                }
                ids.forEach { schedule(context, it) }
            }
        }

        private fun schedule(context: Context, messageId: String) {
            val request = OneTimeWorkRequest.Builder(IncomingSmsWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_MESSAGE_ID, messageId).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP: a message already queued or running is not dispatched twice.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "incoming-message-$messageId",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
