/*
 * Runs as a WorkManager job that polls the relay once, turns each received envelope into a chat
 * notification and acknowledges it. Its Result tells WorkManager what to do next: retry when the
 * poll fails or any acknowledgement failed, and succeed otherwise, even if some envelopes could
 * not be decrypted.
 */
package com.alremex.smsforwarder.chat

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayDiagnosticStore

/**
 * Fetches the chat envelopes the relay holds for this device. Each one is decrypted, raises a
 * notification and is then acknowledged, so the relay stops handing it out. An envelope that
 * cannot be decrypted is recorded and left on the relay; the rest still go through.
 */
class ChatReceiveWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val identity = DeviceIdentityStore(applicationContext)
        val relay = RelayApiClient(identity)
        // A failed poll (network, relay or an invalid batch) is logged by the client and retried.
        val envelopes = try {
            relay.receiveAll()
        } catch (_: Exception) {
            return Result.retry()
        }
        val chat = ChatE2ee(identity)
        // Collects acknowledgement failures so one failed ack does not stop the rest of the batch.
        var ackFailed = false
        for (envelope in envelopes) {
            try {
                chat.decrypt(envelope)
            } catch (_: Exception) {
                record("CHAT_DECRYPT_FAILED")
                continue
            }
            record("CHAT_DECRYPTED")
            ChatNotification.show(applicationContext, envelope.senderDeviceId, envelope.messageId)
            // An unacknowledged message comes back at the next poll and replaces its own
            // notification, which has the same id.
            try {
                // A false answer is simply not recorded and does not cause a retry.
                if (relay.acknowledge(envelope.messageId)) record("CHAT_ACKED")
            } catch (exception: Exception) {
                ackFailed = true
                // Relay errors keep their own code; any other exception is reported as
                // local_error.
                val code = (exception as? RelayApiClient.RelayApiException)?.code ?: "local_error"
                record("CHAT_RELAY_FAILED error_code=$code operation=ack")
            }
        }
        // A retry polls again, and the relay returns every envelope that was not acknowledged.
        return if (ackFailed) Result.retry() else Result.success()
    }

    private fun record(event: String) {
        RelayDiagnosticStore.record(applicationContext, event)
    }
}
