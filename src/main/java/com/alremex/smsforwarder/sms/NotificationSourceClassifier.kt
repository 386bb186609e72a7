package com.alremex.smsforwarder.sms

import android.app.Notification
import android.os.Bundle

internal object NotificationSourceClassifier {
    private val rcsPackages = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging"
    )

    /**
     * This overload decides by package alone, without looking at the notification's shape.
     */
    fun sourceFor(packageName: String): MessageSource =
        if (packageName in rcsPackages) MessageSource.RCS_NOTIFICATION else MessageSource.APP_NOTIFICATION

    /**
     * Classify a notification from a messaging package as RCS only when it is in the message
     * category and its extras carry a conversation title or MessagingStyle messages.
     */
    fun sourceFor(packageName: String, extras: Bundle?, category: String?): MessageSource =
        if (packageName !in rcsPackages) {
            MessageSource.APP_NOTIFICATION
        } else {
            val hasConversationTitle = extras
                ?.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
                .isNullOrBlank()
                .not()
            // A non-blank conversation title is enough; otherwise the EXTRA_MESSAGES extra
            // must be present.
            val hasMessagingStyle = hasConversationTitle || extras?.get(Notification.EXTRA_MESSAGES) != null
            // Both the message category and that shape are required, so any other notification
            // from these packages is treated as an ordinary app notification.
            val rcsShape = category == Notification.CATEGORY_MESSAGE && hasMessagingStyle
            if (rcsShape) MessageSource.RCS_NOTIFICATION else MessageSource.APP_NOTIFICATION
        }

    fun isMessagingPackage(packageName: String): Boolean = packageName in rcsPackages
}
