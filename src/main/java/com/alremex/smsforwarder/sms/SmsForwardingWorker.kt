/*
 * Turns one PENDING forwarding job into an SMS send. The job id from the input leads to the job in
 * SmsForwardingJobRepository and then to its history entry in HistoryStore. That entry is rebuilt
 * as a Message for the job's template, and the rendered text goes through SmsForwardingFormatter.
 * The text is split for the job's subscription and the job is marked SENDING with its part count.
 * The send follows with one sent and one delivery PendingIntent per part, and the timeout worker
 * is scheduled last. Every error path goes through failed, which marks the job and returns
 * failure.
 */
package com.alremex.smsforwarder.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus
import java.util.concurrent.TimeUnit

/**
 * Sends one SmsForwardingJob by SMS. The job is SENDING before SmsManager is called; the
 * result receivers then move it to SENT or FAILED, and SmsCallbackTimeoutWorker marks it UNKNOWN
 * when no result arrives. Every failure before that marks the job FAILED and ends the run with
 * its error code in the output, so no failure is retried.
 */
class SmsForwardingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // There is no job id, so there is nothing to mark and failed gets no repository.
        val jobId = inputData.getString(INPUT_JOB_ID) ?: return failed(null, "SMS_WORKER_INPUT_MISSING")
        val repository = SmsForwardingJobRepository(applicationContext)
        // A job that is gone or no longer PENDING was already handled by an earlier run.
        val job = repository.get(jobId)?.takeIf { it.status == SmsForwardingJobStatus.PENDING }
            ?: return Result.success()
        val jobRef = jobRef(jobId)
        record("SMS_WORKER_STARTED", "jobRef=$jobRef", "attemptCount=${runAttemptCount + 1}")
        return try {
            if (!SmsPermissionDiagnostics.recordWorkerCheck(applicationContext)) {
                return failed(repository, "SEND_SMS_PERMISSION_DENIED", jobId)
            }
            // A thrown read and a missing entry get different error codes, so diagnostics can tell
            // them apart.
            val history = try {
                HistoryStore(applicationContext).use { it.get(job.historyMessageId) }
            } catch (_: Exception) {
                return failed(repository, "SMS_HISTORY_READ_FAILED", jobId, "stage=HISTORY")
            } ?: return failed(repository, "SMS_HISTORY_NOT_FOUND", jobId, "stage=HISTORY")

            val template = job.template
            record(
                "SMS_TEMPLATE_RENDER_STARTED",
                "jobRef=$jobRef",
                "templateMode=${template.mode.name}",
                "placeholderType=${template.placeholderType()}",
            )
            val rendered = try {
                // The arguments are positional and must follow Message's constructor order;
                // history.body fills text. The rcs flags stay null and senderAlternates empty, so
                // the template sees this as a non-notification message.
                template.render(
                    Message(
                        history.messageId,
                        history.messageType,
                        history.sender,
                        history.body,
                        history.timestampMillis,
                        history.subject,
                        history.source,
                        history.sourceAppPackage,
                    )
                )
            } catch (error: Exception) {
                return failed(
                    repository,
                    "SMS_TEMPLATE_RENDER_FAILED",
                    jobId,
                    "stage=TEMPLATE_RENDER",
                    *template.failureDiagnostics(error),
                )
            }
            // A blank rendering fails the job rather than sending an empty SMS.
            if (rendered.isBlank()) return failed(repository, "SMS_EMPTY_MESSAGE", jobId, "stage=TEMPLATE_RENDER")
            record("SMS_TEMPLATE_RENDER_SUCCEEDED", "jobRef=$jobRef")
            val text = SmsForwardingFormatter.format(history.sender, rendered)

            // A null manager means the chosen subscription is not active now.
            val smsManager = try {
                SmsSubscriptionRepository.getSmsManager(applicationContext, job.subscriptionId)
            } catch (_: Exception) {
                return failed(repository, "SMS_SUBSCRIPTION_EXCEPTION", jobId, "stage=SUBSCRIPTION")
            } ?: return failed(repository, "NO_ACTIVE_SUBSCRIPTION", jobId, "stage=SUBSCRIPTION")
            record("SMS_SUBSCRIPTION_RESOLVED", "jobRef=$jobRef")

            // divideMessage splits the formatted text into parts that each fit one SMS. Their
            // count picks the single or multipart API below.
            val parts = smsManager.divideMessage(text)
            val startedAtMillis = System.currentTimeMillis()
            val sending = try {
                // An exception means the write failed, and a null return means the repository
                // refused the move to SENDING. After this point the job is SENDING, so a rerun
                // stops at the PENDING check.
                repository.markSending(jobId, parts.size, startedAtMillis)
            } catch (_: Exception) {
                return failed(repository, "SMS_JOB_STATE_WRITE_FAILED", jobId, "stage=STATE")
            } ?: return failed(repository, "SMS_JOB_STATE_TRANSITION_FAILED", jobId, "stage=STATE")
            val partCount = sending.partCount
            record("SMS_JOB_STATE_CHANGED", "jobRef=$jobRef", "partCount=$partCount", "state=SENDING")

            // The multipart API takes ArrayLists, hence the explicit copies. Index i serves part
            // i.
            val sentIntents = ArrayList((0 until partCount).map { resultIntent(ACTION_SENT, SmsSendResultReceiver::class.java, jobId, it) })
            val deliveryIntents = ArrayList((0 until partCount).map { resultIntent(ACTION_DELIVERY, SmsDeliveryResultReceiver::class.java, jobId, it) })
            val sendMode = if (partCount == 1) "SMS_SINGLE" else "SMS_MULTIPART"
            record("SMS_SEND_REQUESTED", "jobRef=$jobRef", "partCount=$partCount", "sendMode=$sendMode")
            try {
                if (partCount == 1) {
                    smsManager.sendTextMessage(sending.phoneNumber, null, parts[0], sentIntents[0], deliveryIntents[0])
                } else {
                    smsManager.sendMultipartTextMessage(sending.phoneNumber, null, parts, sentIntents, deliveryIntents)
                }
            } catch (_: Exception) {
                record("SMS_SEND_EXCEPTION", "jobRef=$jobRef", "partCount=$partCount", "errorCode=SMS_SEND_API_EXCEPTION")
                return failed(repository, "SMS_SEND_API_EXCEPTION", jobId, "partCount=$partCount")
            }
            record("SMS_SEND_API_RETURNED", "jobRef=$jobRef", "partCount=$partCount", "sendMode=$sendMode")
            // The timeout is scheduled only after the send API has returned.
            scheduleTimeout(jobId, startedAtMillis)
            Result.success()
        } catch (_: Exception) {
            record("SMS_WORKER_EXCEPTION", "jobRef=$jobRef", "errorCode=SMS_WORKER_EXCEPTION")
            failed(repository, "SMS_WORKER_EXCEPTION", jobId)
        }
    }

    /**
     * One PendingIntent per part and result kind; the request code keeps them apart. Mutable, so the
     * platform's fill-in (a delivery report's pdu and format) reaches the explicitly named receiver.
     */
    private fun resultIntent(action: String, receiver: Class<*>, jobId: String, partIndex: Int): PendingIntent {
        // setClass makes the broadcast explicit, so only the named receiver gets it.
        val intent = Intent(action)
            .setClass(applicationContext, receiver)
            .putExtra(EXTRA_JOB_ID, jobId)
            .putExtra(EXTRA_PART_INDEX, partIndex)
        return PendingIntent.getBroadcast(
            applicationContext,
            "$action:$jobId:$partIndex".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    /**
     * The job is already SENDING here, so a failed schedule is only logged: the stale SENDING sweep
     * at the next app start still marks it UNKNOWN.
     */
    private fun scheduleTimeout(jobId: String, startedAtMillis: Long) {
        runCatching {
            val request = OneTimeWorkRequest.Builder(SmsCallbackTimeoutWorker::class.java)
                .setInputData(SmsCallbackTimeoutWorker.inputData(jobId, startedAtMillis))
                .setInitialDelay(SmsCallbackTimeoutWorker.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE keeps one timeout per job, and the newest one wins.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                SmsCallbackTimeoutWorker.uniqueWorkName(jobId),
                ExistingWorkPolicy.REPLACE,
                request,
            )
            record(
                "SMS_TIMEOUT_SCHEDULED",
                "jobRef=${jobRef(jobId)}",
                "timeoutMillis=${SmsCallbackTimeoutWorker.TIMEOUT_MILLIS}",
            )
        }
    }

    /** Marks the job FAILED (when there is one) and ends the run with the code as "error_code". */
    private fun failed(
        repository: SmsForwardingJobRepository?,
        errorCode: String,
        jobId: String? = null,
        vararg metadata: String,
    ): Result {
        // markedFailed is true only when markFailed neither threw nor returned null. Only then
        // does the log carry state=FAILED.
        val markedFailed = repository != null && jobId != null &&
            runCatching { repository.markFailed(jobId, errorCode) }.getOrNull() != null
        val jobMetadata = jobId?.let { listOfNotNull("jobRef=${jobRef(it)}", "state=FAILED".takeIf { markedFailed }) }.orEmpty()
        record("SMS_WORKER_FAILED", *jobMetadata.toTypedArray(), *metadata, "errorCode=$errorCode")
        // failure rather than retry, so WorkManager does not run the job again. The code reaches
        // the work's output data.
        return Result.failure(Data.Builder().putString(OUTPUT_ERROR_CODE, errorCode).build())
    }

    /** A failed diagnostic write never changes the run's result. */
    private fun record(event: String, vararg metadata: String) {
        runCatching { MessageReceiveDiagnosticStore.record(applicationContext, event, *metadata) }
    }

    companion object {
        const val INPUT_JOB_ID = "jobId"
        const val OUTPUT_ERROR_CODE = "error_code"
        const val ACTION_SENT = "com.alremex.smsforwarder.sms.SMS_SENT"
        const val ACTION_DELIVERY = "com.alremex.smsforwarder.sms.SMS_DELIVERY"
        const val EXTRA_JOB_ID = "jobId"
        const val EXTRA_PART_INDEX = "partIndex"

        fun inputData(jobId: String): Data = Data.Builder().putString(INPUT_JOB_ID, jobId).build()

        fun uniqueWorkName(jobId: String): String = "sms-forward-$jobId"

        /** A short log reference: the first 8 ASCII letters or digits, upper-cased. */
        fun jobRef(jobId: String): String =
            jobId.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(8)
    }
}
