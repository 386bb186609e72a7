/*
 * Turns a WAP push broadcast into a delayed MMS provider scan, recording diagnostic events along
 * the way.
 */
package com.alremex.smsforwarder.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives only that an MMS push occurred. The push body is ignored;
 * a provider scan is scheduled instead.
 */
class IncomingMmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions return without recording anything.
        if (intent.action != ACTION_WAP_PUSH_RECEIVED) return
        MessageReceiveDiagnosticStore.record(context, "MMS_WAP_RECEIVED")
        val type = intent.type ?: intent.getStringExtra("contentType")
        // A missing type on both the intent and the contentType extra is treated as MMS; only a
        // different, non-null type is ignored.
        if (type != null && type != MMS_CONTENT_TYPE) {
            MessageReceiveDiagnosticStore.record(context, "MMS_WAP_IGNORED")
            return
        }
        MmsProviderMonitor.start(context)
        MmsProviderMonitor.enqueueScan(context, 1_000L)
    }

    companion object {
        const val ACTION_WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED"
        const val MMS_CONTENT_TYPE = "application/vnd.wap.mms-message"
    }
}
