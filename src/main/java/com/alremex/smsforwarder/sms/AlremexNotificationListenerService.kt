/*
 * Turns notifications posted by allowed apps into RCS Message records for IncomingSmsWorker.
 * onNotificationPosted filters by the feature switch and the allow-list, then extracts messages on
 * the callback thread: from MessagingStyle extras first, or else from the text lines or the text.
 * The result goes to the shared single-thread executor, where each entry gets a resolved sender,
 * passes NotificationDedupeStore so a reposted notification is not queued twice, and is enqueued.
 * A summary made only of counts and flags is logged at the end. The connection callbacks keep
 * NotificationListenerStateStore current for diagnostics.
 */
package com.alremex.smsforwarder.sms

import android.app.Notification
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads RCS and app notifications from the packages the user allowed. Each message found in a
 * notification is queued once, as an RCS Message, on the same queue as SMS.
 */
class AlremexNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        NotificationListenerStateStore.markConnected(this)
        MessageReceiveDiagnosticStore.record(this, "RCS_LISTENER_CONNECTED")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        NotificationListenerStateStore.markDisconnected(this)
        MessageReceiveDiagnosticStore.record(this, "RCS_LISTENER_DISCONNECTED")
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {
        val packageName = notification.packageName
        // Both checks run on every notification, so turning the feature off stops all sources
        // without clearing the allow-list.
        if (!NotificationSourceAllowlistStore.isFeatureEnabled(this) ||
            !NotificationSourceAllowlistStore.isAllowed(this, packageName)
        ) {
            return
        }
        val extras = notification.notification.extras
        if (extras == null) {
            MessageReceiveDiagnosticStore.record(this, "RCS_NOTIFICATION_UNCONFIRMED", "errorCode=EXTRA_BUNDLE_MISSING")
            return
        }
        val source = NotificationSourceClassifier.sourceFor(packageName, extras, notification.notification.category)
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val conversationTitlePresent = !extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).isNullOrBlank()
        @Suppress("DEPRECATION")
        val historic = extras.getParcelableArray(Notification.EXTRA_HISTORIC_MESSAGES)
        val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        // Example: a MessagingStyle notification with three messages, one of them blank, gives two
        // entries; if every message is blank, the list is null and the title and text are used
        // instead.
        val extracted = messagingStyleMessages(extras) ?: textMessages(extras, title, lines, notification.postTime)

        // The dedupe commit and the encrypted queue write run off the main thread, one notification
        // at a time in arrival order, as IncomingSmsReceiver queues SMS.
        queueExecutor.execute {
            // Counted only for the summary log.
            var duplicates = 0
            extracted.forEach { entry ->
                val sender = NotificationSenderResolver.resolve(
                    senderText = entry.senderText,
                    personName = entry.personName,
                    personUri = entry.personUri,
                    fallbackSender = title,
                    conversationTitlePresent = conversationTitlePresent,
                )
                val isNew = NotificationDedupeStore.shouldProcess(
                    this,
                    notificationKey = notification.key,
                    title = sender.value,
                    text = entry.text,
                    messageTimestampMillis = entry.timestampMillis.takeIf { entry.fromMessagingStyle },
                )
                if (!isNew) {
                    duplicates++
                    return@forEach
                }
                val message = Message(
                    messageType = MessageType.RCS,
                    sender = sender.value,
                    text = entry.text,
                    timestampMillis = entry.timestampMillis,
                    source = source,
                    sourceAppPackage = packageName,
                    senderAlternates = listOfNotNull(sender.address, sender.displayName).filter { it != sender.value }.distinct(),
                    rcsSenderAddressPresent = sender.address != null,
                    rcsSenderDisplayNamePresent = sender.displayName != null,
                    rcsConversationTitlePresent = conversationTitlePresent,
                )
                // A failure is logged without the message content and the entry is not queued.
                runCatching { IncomingSmsWorker.enqueue(this, message) }
                    .onSuccess {
                        NotificationListenerStateStore.markRcsReceived(this)
                        MessageReceiveDiagnosticStore.record(this, "RCS_RECEIVE_QUEUED")
                    }
                    .onFailure { MessageReceiveDiagnosticStore.record(this, "RCS_QUEUE_FAILED") }
            }
            // Only presence flags and counts are logged, never a sender or a text.
            MessageReceiveDiagnosticStore.record(
                this,
                "RCS_NOTIFICATION_RECEIVED",
                "rcsClassified=${source == MessageSource.RCS_NOTIFICATION}",
                "extraMessagesPresent=${extras.containsKey(Notification.EXTRA_MESSAGES)}",
                "textLinesPresent=${!lines.isNullOrEmpty()}",
                "conversationTitlePresent=$conversationTitlePresent",
                "extractedMessageCount=${extracted.size}",
                "duplicateExcludedCount=$duplicates",
                "historicExcludedCount=${historic?.size ?: 0}",
            )
        }
    }

    /**
     * The MessagingStyle messages (EXTRA_MESSAGES), or null when there are none or they cannot be
     * read; the caller then falls back to the title and text. Historic messages are never read.
     */
    private fun messagingStyleMessages(extras: Bundle): List<Extracted>? {
        @Suppress("DEPRECATION")
        val bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return null
        // getMessagesFromBundleArray is available from Android P, so older versions fall back to
        // the text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            MessageReceiveDiagnosticStore.record(this, "RCS_NOTIFICATION_UNCONFIRMED", "errorCode=MESSAGING_STYLE_UNSUPPORTED")
            return null
        }
        val messages = runCatching { Notification.MessagingStyle.Message.getMessagesFromBundleArray(bundles) }
            .getOrElse {
                MessageReceiveDiagnosticStore.record(this, "RCS_NOTIFICATION_UNCONFIRMED", "errorCode=MESSAGING_STYLE_PARSE")
                return null
            }
        // Messages with blank text are dropped before mapping.
        return messages
            .filter { !it.text.isNullOrBlank() }
            .map { message ->
                Extracted(
                    text = message.text.toString(),
                    timestampMillis = message.timestamp,
                    senderText = message.sender?.toString(),
                    personName = message.senderPerson?.name?.toString(),
                    personUri = message.senderPerson?.uri,
                    fromMessagingStyle = true,
                )
            }
            .takeIf { it.isNotEmpty() }
    }

    /** One message per text line (EXTRA_TEXT_LINES), else the text, each from the title. */
    private fun textMessages(extras: Bundle, title: String, lines: Array<CharSequence>?, postTime: Long): List<Extracted> =
        (lines?.toList() ?: listOfNotNull(extras.getCharSequence(Notification.EXTRA_TEXT)))
            .map(CharSequence::toString)
            .filter(String::isNotBlank)
            .map { Extracted(text = it, timestampMillis = postTime, senderText = title, personName = null, personUri = null, fromMessagingStyle = false) }

    companion object {
        /** Single thread, so the messages of successive notifications are queued in order. */
        internal val queueExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * One message pulled from a notification; fromMessagingStyle decides whether its timestamp
     * counts in deduplication.
     */
    private class Extracted(
        val text: String,
        val timestampMillis: Long,
        val senderText: String?,
        val personName: String?,
        val personUri: String?,
        val fromMessagingStyle: Boolean,
    )
}
