/*
 * Runs one incoming MMS end to end through a Robolectric content provider registered under the mms
 * authority. The test writes a message row, a sender address row and a text part whose bytes sit
 * in the part's file, then fires the WAP push broadcast and drains the queued work several times.
 * It expects exactly one history entry with the subject, body and sender read back from the
 * provider, and one queued-receive event in the diagnostics.
 */
package com.alremex.smsforwarder.sms

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.provider.Telephony
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MmsProviderStandIn

@RunWith(RobolectricTestRunner::class)
class MmsProviderMonitorTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() = TestEnv.stop()

    @Test
    fun wapPushHandsTheNewProviderMmsOnOnce() {
        Robolectric.setupContentProvider(MmsProviderStandIn::class.java, "mms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.BROADCAST_WAP_PUSH)
        val resolver = app.contentResolver
        val mms = resolver.insert(MmsProviderStandIn.ROOT, ContentValues().apply {
            // The date is given in seconds, hence the division of the millisecond clock by 1_000.
            put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX); put("m_type", 132); put("date", System.currentTimeMillis() / 1_000L)
            put("sub", "Invoice"); put("sub_cs", 106)
        })!!
        // The selector test in SmsRulesTest picks address rows of type 137, so this row is the one
        // that should become the sender.
        resolver.insert(mms.buildUpon().appendPath("addr").build(), ContentValues().apply { put("address", "+15550001111"); put("type", 137) })
        // The text is kept in the part's file, as a phone's provider keeps larger parts.
        val part = resolver.insert(mms.buildUpon().appendPath("part").build(), ContentValues().apply {
            put("seq", 0); put("ct", "text/plain"); put("chset", 106)
        })!!
        resolver.openOutputStream(part)!!.use { it.write("Total 42".toByteArray()) }

        // Robolectric registers the manifest filter without its mimeType, so the type rides in the extra.
        app.sendBroadcast(
            Intent(IncomingMmsReceiver.ACTION_WAP_PUSH_RECEIVED).putExtra("contentType", IncomingMmsReceiver.MMS_CONTENT_TYPE),
        )
        // This first run handles the broadcast; the sleep and the second run let the delayed
        // provider scan fire once its wall-clock delay has passed.
        TestEnv.runWork()
        // WorkManager times the scan's delay by the wall clock, which the looper does not advance.
        Thread.sleep(1_100L)
        TestEnv.runWork(1_000L)
        // A further scan with no delay reads the same message again, so the single history entry
        // shows that a rescan does not add a duplicate.
        MmsProviderMonitor.enqueueScan(app, 0L)
        TestEnv.runWork()

        val history = HistoryStore(app).use { it.list() }
        assertEquals(listOf(Triple(MessageType.MMS, "Invoice", "Total 42")), history.map { Triple(it.messageType, it.subject, it.body) })
        assertEquals("+15550001111", history.single().sender)
        // Exactly one MMS_RECEIVE_QUEUED event means the broadcast queued the message once,
        // however many scans followed.
        assertEquals(1, MessageReceiveDiagnosticStore.recent(app).count { "MMS_RECEIVE_QUEUED" in it })
    }
}
