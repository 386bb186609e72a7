package com.alremex.smsforwarder.chat

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// SKELETON: replaced by the real worker (issue 8).
class ChatReceiveWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result = Result.success()
}
