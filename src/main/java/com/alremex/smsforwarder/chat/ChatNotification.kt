/*
 * Posts a high-priority chat notification that opens MainActivity with the sender's device id as
 * the "chatDeviceId" extra. The title and text are fixed, so no message content is shown.
 */
package com.alremex.smsforwarder.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alremex.smsforwarder.MainActivity
import com.alremex.smsforwarder.R

object ChatNotification {
    private const val CHANNEL = "chat_messages"

    fun show(context: Context, senderDeviceId: String, messageId: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Recreating an existing channel only updates its name, so calling this on every message
        // keeps one channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "채팅 메시지", NotificationManager.IMPORTANCE_HIGH))
        // On API 33 and later, returns without posting when the user has disabled notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !manager.areNotificationsEnabled()) return
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("chatDeviceId", senderDeviceId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context, messageId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("ALREMEX PUSH")
            .setContentText("새 채팅 메시지가 도착했습니다.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // messageId.hashCode() is both the request code and the notification id, so a repeated id
        // replaces its earlier notification and intent.
        manager.notify(messageId.hashCode(), notification)
    }
}
