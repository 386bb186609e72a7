/*
 * Drives AlremexNotificationListenerService with a messaging-style notification and checks what
 * reaches HistoryStore. The allowlist is set first; each post is passed to the service, its queue
 * executor is drained, and the scheduled work runs. Posting the same notification twice from the
 * allowed package and once from another package must leave exactly one history row.
 */
package com.alremex.smsforwarder.sms

import android.app.Application
import android.app.Notification
import android.app.Person
import android.os.Process
import android.service.notification.StatusBarNotification
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlremexNotificationListenerServiceTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() = TestEnv.stop()

    @Test
    fun allowedMessagingNotificationIsQueuedOnce() {
        val messaging = "com.google.android.apps.messaging"
        // Only this package is allowed as a notification source.
        NotificationSourceAllowlistStore.replace(app, setOf(messaging))
        val service = Robolectric.buildService(AlremexNotificationListenerService::class.java).create().get()
        val alice = Person.Builder().setName("Alice").setUri("tel:+15550002222").build()
        val notification = Notification.Builder(app, "chat")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setStyle(Notification.MessagingStyle(Person.Builder().setName("Me").build()).addMessage("See you at 7", 1_000L, alice))
            .build()
        // Submitting an empty task and waiting on it blocks until earlier queue work is done, and
        // then the scheduled work runs.
        fun post(packageName: String) {
            service.onNotificationPosted(
                StatusBarNotification(packageName, packageName, 7, null, 1000, 0, notification, Process.myUserHandle(), null, 2_000L),
            )
            AlremexNotificationListenerService.queueExecutor.submit {}.get()
            TestEnv.runWork()
        }

        post(messaging)
        // The repeated post must not add a second row.
        post(messaging)
        // A package that is not on the allowlist is ignored.
        post("com.example.other")

        val history = HistoryStore(app).use { it.list() }
        // The sender is taken from the person's tel: URI without the scheme, and the source is
        // RCS_NOTIFICATION.
        assertEquals(listOf("+15550002222|See you at 7|RCS_NOTIFICATION|$messaging"), history.map { "${it.sender}|${it.body}|${it.source}|${it.sourceAppPackage}" })
    }
}
