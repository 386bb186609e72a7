/*
 * Checks whether an SMS forwarding job is still in SENDING after a send began, and once the
 * timeout has passed it marks the job UNKNOWN through SmsForwardingJobRepository.markUnknown and
 * logs that. The companion's inputData writes the two input keys that doWork reads back. Every
 * path returns success, so WorkManager never retries the check. Diagnostic writes are wrapped in
 * runCatching, so a logging failure cannot change that result.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus

class SmsCallbackTimeoutWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // With no job id, or no stored job for it, there is nothing to check and no diagnostic is
        // written.
        val jobId = inputData.getString(INPUT_JOB_ID) ?: return Result.success()
        val repository = SmsForwardingJobRepository(applicationContext)
        val job = repository.get(jobId) ?: return Result.success()
        val jobRef = SmsForwardingWorker.jobRef(jobId)
        // A job that has already left SENDING is only logged with its current status name.
        if (job.status != SmsForwardingJobStatus.SENDING) {
            recordChecked(jobRef, job.partCount, job.status.name)
            return Result.success()
        }
        // Falls back to the job's last update time when no start time was passed. Example: a start
        // of 1,000,000 ms and now of 1,200,000 ms give 200,000 ms elapsed, which is under the
        // 300,000 ms timeout, so the job stays SENDING.
        val startedAtMillis = inputData.getLong(INPUT_STARTED_AT, job.updatedAtMillis)
        val now = System.currentTimeMillis()
        if (now - startedAtMillis < TIMEOUT_MILLIS) {
            recordChecked(jobRef, job.partCount, "SENDING")
            return Result.success()
        }
        val unknownJob = repository.markUnknown(jobId, now) ?: return Result.success()
        runCatching {
            MessageReceiveDiagnosticStore.record(
                applicationContext,
                "SMS_SEND_UNKNOWN",
                "jobRef=$jobRef",
                "partCount=${unknownJob.partCount}",
                "state=UNKNOWN",
                "errorCode=SMS_SEND_TIMEOUT"
            )
        }
        return Result.success()
    }

    private fun recordChecked(jobRef: String, partCount: Int, state: String) {
        runCatching {
            MessageReceiveDiagnosticStore.record(
                applicationContext,
                "SMS_TIMEOUT_CHECKED",
                "jobRef=$jobRef",
                "partCount=$partCount",
                "state=$state"
            )
        }
    }

    companion object {
        const val INPUT_JOB_ID = "smsJobId"
        const val INPUT_STARTED_AT = "smsStartedAtMillis"
        /**
         * Five minutes in milliseconds, which is 300,000.
         */
        const val TIMEOUT_MILLIS = 5 * 60 * 1000L

        fun inputData(jobId: String, startedAtMillis: Long): Data =
            Data.Builder()
                .putString(INPUT_JOB_ID, jobId)
                .putLong(INPUT_STARTED_AT, startedAtMillis)
                .build()

        /**
         * Each job id gets its own work name, for example job a1 gives sms-callback-timeout-a1.
         */
        fun uniqueWorkName(jobId: String): String = "sms-callback-timeout-$jobId"
    }
}
