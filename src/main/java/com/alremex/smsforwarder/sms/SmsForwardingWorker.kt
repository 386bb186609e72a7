package com.alremex.smsforwarder.sms

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

// SKELETON: replaced by the real worker (issue 5).
class SmsForwardingWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = Result.failure()

    companion object {
        fun inputData(jobId: String): Data = Data.Builder().putString("jobId", jobId).build()

        fun uniqueWorkName(jobId: String): String = "sms-forward-$jobId"

        fun jobRef(jobId: String): String = jobId.uppercase().filter { it.isLetterOrDigit() }.take(8)
    }
}
