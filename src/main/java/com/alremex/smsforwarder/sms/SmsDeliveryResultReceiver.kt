/*
 * Handles the per-part SMS delivery report broadcast for a forwarding job and logs whether that
 * part was delivered. The job id and part index come from extras whose keys SmsForwardingWorker
 * defines. The job is looked up only to add its part count to the log.
 */
package com.alremex.smsforwarder.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository

class SmsDeliveryResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsForwardingWorker.ACTION_DELIVERY) return
        val jobId = intent.getStringExtra(SmsForwardingWorker.EXTRA_JOB_ID) ?: return
        val partIndex = intent.getIntExtra(SmsForwardingWorker.EXTRA_PART_INDEX, -1)
        // The -1 default marks a missing part index, and such reports are ignored.
        if (partIndex < 0) return

        val job = SmsForwardingJobRepository(context).get(jobId)
        // An unknown job id is not rejected, and the report is still logged with partCount 0.
        val partCount = job?.partCount ?: 0
        val jobRef = SmsForwardingWorker.jobRef(jobId)
        // Reports mostly come with RESULT_OK, so the report's own status is read too: TP-Status 0x40
        // and above (3GPP) or error class 3 (3GPP2) is a failure, as is any other result code.
        val format = intent.getStringExtra("format")
        val status = intent.getByteArrayExtra("pdu")?.let { SmsMessage.createFromPdu(it, format)?.status }
        // A null status, from a missing pdu extra or a pdu that parses to null, leaves the
        // decision to the result code alone. Example for 3GPP: status 0 is below the failure
        // threshold, so with RESULT_OK the part is confirmed.
        val reportFailed = status != null && status >= if (format == "3gpp2") 3 shl 24 else Telephony.Sms.STATUS_FAILED
        if (resultCode == Activity.RESULT_OK && !reportFailed) {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_DELIVERY_CONFIRMED",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount"
            )
        } else {
            MessageReceiveDiagnosticStore.record(
                context,
                "SMS_DELIVERY_FAILED",
                "jobRef=$jobRef",
                "partIndex=$partIndex",
                "partCount=$partCount",
                "errorCode=SMS_DELIVERY_FAILURE"
            )
        }
    }
}
