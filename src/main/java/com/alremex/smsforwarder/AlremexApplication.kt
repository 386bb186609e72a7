/*
 * Starts app-wide services when the process launches: crash diagnostics, MMS provider monitoring
 * and queued incoming-SMS work. It then takes the forwarding jobs returned by
 * markStaleSendingAsUnknown and records an SMS_SEND_UNKNOWN diagnostic for each one. WorkManager
 * gets a default configuration on demand, and onTerminate stops the MMS monitor.
 */
package com.alremex.smsforwarder

import android.app.Application
import androidx.work.Configuration
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.relay.UncaughtExceptionDiagnostics
import com.alremex.smsforwarder.sms.IncomingSmsWorker
import com.alremex.smsforwarder.sms.MessageReceiveDiagnosticStore
import com.alremex.smsforwarder.sms.MmsProviderMonitor
import com.alremex.smsforwarder.sms.SmsForwardingWorker

class AlremexApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        UncaughtExceptionDiagnostics.install(this)
        MmsProviderMonitor.start(this)
        IncomingSmsWorker.enqueuePending(this)
        val staleSendingJobs = SmsForwardingJobRepository(this)
            .markStaleSendingAsUnknown()
        staleSendingJobs.forEach { job ->
            runCatching {
                MessageReceiveDiagnosticStore.record(
                    context = this,
                    event = "SMS_SEND_UNKNOWN",
                    "jobRef=${SmsForwardingWorker.jobRef(job.jobId)}",
                    "partCount=${job.partCount}",
                    "state=UNKNOWN",
                    "errorCode=SMS_SEND_TIMEOUT",
                )
            }
        }
    }

    override fun onTerminate() {
        MmsProviderMonitor.stop(this)
        super.onTerminate()
    }
}
