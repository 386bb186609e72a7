/*
 * Schedules ChatReceiveWorker through WorkManager as a 15-minute periodic job and as an on-demand
 * one-shot run, both requiring a connected network.
 */
package com.alremex.smsforwarder.chat

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object ChatReceiveScheduler {
    private const val PERIODIC_NAME = "chat-receive-periodic"
    private const val IMMEDIATE_NAME = "chat-receive-now"

    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun schedule(context: Context) {
        // KEEP leaves an already-enqueued periodic job untouched, so repeated calls do not reset
        // its schedule.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ChatReceiveWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints()).build()
        )
    }

    fun enqueueNow(context: Context) {
        // REPLACE cancels any pending or running immediate job and enqueues a fresh one, so a
        // burst of calls ends in a single latest request.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            IMMEDIATE_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ChatReceiveWorker::class.java)
                .setConstraints(constraints()).build()
        )
    }
}
