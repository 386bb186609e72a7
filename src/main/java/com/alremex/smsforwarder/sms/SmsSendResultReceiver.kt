/*
 * Handles the sent-status broadcast for one part of a forwarded SMS. It checks the action, job id
 * and part index, then records the part's outcome through SmsForwardingJobRepository, and logs
 * each stage to MessageReceiveDiagnosticStore. The update returned by the repository chooses the
 * path: duplicate and non-accepted callbacks are logged and stop there, while accepted ones log
 * the send outcome and the job's new status. When the job reaches SENT or FAILED, the unique
 * callback-timeout work keyed by this job id is cancelled.
 */
package com.alremex.smsforwarder.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.WorkManager

import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus

class SmsSendResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsForwardingWorker.ACTION_SENT) return
        val jobId = intent.getStringExtra(SmsForwardingWorker.EXTRA_JOB_ID) ?: return
        // A missing extra yields -1, which the next line rejects, so callbacks without a part
        // index are dropped silently.
        val partIndex = intent.getIntExtra(SmsForwardingWorker.EXTRA_PART_INDEX, -1)
        if (partIndex < 0) return
        // resultCode is the broadcast result reported for the sent PendingIntent, and any value
        // other than RESULT_OK, such as a radio error code, counts as failure.
        val success = resultCode == Activity.RESULT_OK
        val repository = SmsForwardingJobRepository(context)
        val job = repository.get(jobId)
        // partCount is used only in log fields, and an unknown job is logged with 0.
        val partCount = job?.partCount ?: 0
        val jobRef = SmsForwardingWorker.jobRef(jobId)
        val resultLabel = if (success) "RESULT_OK" else "RESULT_NON_OK"
        MessageReceiveDiagnosticStore.record(
            context,
            "SMS_CALLBACK_RECEIVED",
            "jobRef=$jobRef",
            "partIndex=$partIndex",
            "partCount=$partCount",
            "resultCode=$resultLabel",
        )
        // The received entry above is logged before this call, so even duplicate or ignored
        // callbacks leave an SMS_CALLBACK_RECEIVED record.
        val update = repository.recordPartResult(
            jobId,
            partIndex,
            success,
            if (success) null else "SMS_SENT_RESULT_FAILURE",
        )
        if (update.duplicate) {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_CALLBACK_DUPLICATE",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
                "callbackDuplicate=true",
            )
            return
        }
        // With no job returned, the method ends without a status log or timeout cancellation.
        val current = update.job ?: return
        if (!update.accepted) {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_CALLBACK_RECEIVED",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
                "resultCode=$resultLabel",
                "state=IGNORED",
            )
            return
        }
        if (success) {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_SENT_CONFIRMED",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
                "resultCode=$resultLabel",
            )
            // A RESULT_OK send result says nothing about delivery to the handset, so an
            // unknown-delivery entry is logged alongside the confirmation.
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_DELIVERY_UNKNOWN",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
            )
        } else {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_SENT_FAILED",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
                "resultCode=$resultLabel",
                "errorCode=SMS_SENT_RESULT_FAILURE",
            )
        }
        MessageReceiveDiagnosticStore.record(
            context,
            "SMS_JOB_STATE_CHANGED",
            "jobRef=$jobRef",
            "partIndex=$partIndex",
            "partCount=$partCount",
            "state=${current.status.name}",
        )
        // Any other status, for example a job still waiting on more parts, leaves the timeout work
        // scheduled.
        if (current.status == SmsForwardingJobStatus.SENT || current.status == SmsForwardingJobStatus.FAILED) {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(SmsCallbackTimeoutWorker.uniqueWorkName(jobId))
        }
    }
}
