/*
 * Checks the receive side's rule objects one by one against a fresh TestEnv, mostly by calling
 * them directly with fixed timestamps so that time is a plain number instead of the clock. The
 * automation guard and the notification dedupe keep their state in the app between calls, so
 * within each of those tests the order of calls matters and each call builds on the counts of the
 * ones before. The diagnostics test swaps in an in-memory backend to see exactly what the store
 * writes and to feed it unreadable text.
 */
package com.alremex.smsforwarder.sms

import android.app.Application
import android.app.Notification
import android.os.Bundle
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryMessage
import java.nio.charset.CharacterCodingException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsRulesTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() = TestEnv.stop()

    @Test
    fun automationGuardRefusesReciprocalRepeatAndBurstSends() {
        // Defaults to a fixed destination and a non-numeric sender, so most calls differ only by
        // body and time.
        fun inspect(body: String, at: Long, destination: String = "010-9999-0000", sender: String = "MyBank") =
            SmsAutomationGuard.inspect(app, sender, destination, "rule", body, at)
        // The +82 form and the 010 form are the same number once normalized, so a send back to the
        // sender is refused as reciprocal; a non-numeric sender equal to the destination is not
        // reciprocal.
        assertEquals(SmsAutomationDecision.RECIPROCAL, inspect("x", 0, "+82 10 1234 5678", "010-1234-5678"))
        assertFalse(SmsAutomationGuard.isReciprocal("MyBank", "MyBank"))
        // The fourth identical send within a minute is a repeat; another body or a later minute is not.
        repeat(3) { assertEquals(SmsAutomationDecision.ALLOW, inspect("same", 1_000L + it)) }
        assertEquals(SmsAutomationDecision.REPEAT, inspect("same", 1_003))
        // The destination is compared by its normalized number, so its +82 form still counts as
        // the same destination for the repeat check.
        assertEquals(SmsAutomationDecision.REPEAT, inspect("same", 1_004, "+82 10 9999 0000"))
        assertEquals(SmsAutomationDecision.ALLOW, inspect("other", 1_005))
        assertEquals(SmsAutomationDecision.ALLOW, inspect("same", 61_001))

        // From here twenty distinct bodies 1 ms apart are allowed, and the twenty-first trips the
        // burst limit and pauses sending.
        assertTrue(SmsAutomationGuard.resume(app))
        repeat(20) { assertEquals(SmsAutomationDecision.ALLOW, inspect("b$it", 100_000L + it)) }
        assertEquals(SmsAutomationDecision.PAUSED, inspect("b20", 100_020))
        // The pause runs 600_000 ms from the refused send at 100_020: still on 1 ms before its
        // end, lifted at exactly 100_020 + 600_000.
        assertTrue(SmsAutomationGuard.isPaused(app, 100_020 + 599_999))
        // While paused even a new body is refused.
        assertEquals(SmsAutomationDecision.PAUSED, inspect("new", 200_000))
        // The reciprocal refusal comes before the pause.
        assertEquals(SmsAutomationDecision.RECIPROCAL, inspect("x", 200_000, "01012345678", "010-1234-5678"))
        assertFalse(SmsAutomationGuard.isPaused(app, 100_020 + 600_000))
        // resume lifts the pause at once, so the same call at 200_000 is now allowed.
        assertTrue(SmsAutomationGuard.resume(app))
        assertEquals(SmsAutomationDecision.ALLOW, inspect("new", 200_000))
    }

    @Test
    fun crossSourceDuplicateNeedsOtherSourceSameSenderAndOverlap() {
        val mms = Message(messageType = MessageType.MMS, sender = " Mom ", text = "Code 1234", timestampMillis = 0, source = MessageSource.MMS)
        fun history(sender: String = "mom", body: String = "Your code: Code 1234", type: MessageType = MessageType.RCS,
            source: MessageSource = MessageSource.RCS_NOTIFICATION, subject: String? = null) =
            HistoryMessage("m", "d", 0, 0, sender, body, messageType = type, source = source, subject = subject)
        // The MMS sender " Mom " matches the history's "mom", so senders are compared trimmed and
        // without case; the row from sender x is passed over, and a history body that contains the
        // MMS text is enough overlap.
        val found = CrossSourceDuplicateAnalyzer.assess(mms, listOf(history(sender = "x"), history()))
        assertEquals(CrossSourceDuplicateAnalyzer.Decision.UNCONFIRMED_CANDIDATE, found.decision)
        // The history's source comes first in the pair and the new message's source second.
        assertEquals(MessageSource.RCS_NOTIFICATION to MessageSource.MMS, found.historySource to found.candidateSource)
        // Each row breaks one condition: the same MMS source, an SMS row, a body with no overlap,
        // a blank body.
        listOf(
            history(source = MessageSource.MMS, type = MessageType.MMS),
            history(type = MessageType.SMS, source = MessageSource.SMS),
            history(body = "other"),
            history(body = " "),
        ).forEach {
            assertEquals(CrossSourceDuplicateAnalyzer.Decision.NONE, CrossSourceDuplicateAnalyzer.assess(mms, listOf(it)).decision)
        }
        // Blank senders on both sides are not taken as the same sender, and an SMS candidate is
        // not treated as a cross-source duplicate.
        assertEquals(CrossSourceDuplicateAnalyzer.Decision.NONE,
            CrossSourceDuplicateAnalyzer.assess(mms.copy(sender = " "), listOf(history(sender = " "))).decision)
        assertEquals(CrossSourceDuplicateAnalyzer.Decision.NONE,
            CrossSourceDuplicateAnalyzer.assess(mms.copy(messageType = MessageType.SMS), listOf(history())).decision)
        // A subject-only message compares as its subject.
        assertEquals(CrossSourceDuplicateAnalyzer.Decision.UNCONFIRMED_CANDIDATE,
            CrossSourceDuplicateAnalyzer.assess(mms.copy(text = "", subject = "Code 1234"), listOf(history())).decision)
    }

    /**
     * Holds the stored log as one string so the test can read it and corrupt it; write and clear
     * always report success.
     */
    private class MemoryBackend : MessageReceiveDiagnosticStore.Backend {
        var value: String? = null
        override fun read() = value
        override fun write(value: String): Boolean { this.value = value; return true }
        override fun clear(): Boolean { value = null; return true }
    }

    @Test
    fun receiveDiagnosticsKeepOnlyAllowListedRecords() {
        val backend = MemoryBackend()
        // Records at time 0 and returns whether the store kept the record.
        fun record(event: String, vararg metadata: String) =
            MessageReceiveDiagnosticStore.record(backend, event, metadata.toList(), 0)
        // Each is refused: a lowercase event name, a key that is not allowed, a value with a
        // space, a lowercase value, an error code not on the list.
        listOf(
            record("sms_received"),
            record("SMS_RECEIVED", "sender=010"),
            record("SMS_RECEIVED", "senderPresent=yes please"),
            record("SMS_RECEIVED", "stage=lower"),
            record("SMS_RECEIVED", "errorCode=SOMETHING_ELSE"),
        ).forEach { assertFalse(it) }
        // A refused record leaves nothing in the backend.
        assertNull(backend.value)
        assertTrue(record("SMS_RECEIVED", "partCount=2", "errorCode=SMS_SEND_TIMEOUT", "bodyPresent=true"))
        assertTrue(record("SMS_QUEUED"))
        val recent = MessageReceiveDiagnosticStore.recent(backend)
        // Metadata follows the event name two spaces after it, sorted by key, with other text
        // ahead of the event.
        assertTrue(recent[0], recent[0].endsWith("  SMS_RECEIVED  bodyPresent=true errorCode=SMS_SEND_TIMEOUT partCount=2"))
        assertTrue(recent[1], recent[1].endsWith("  SMS_QUEUED"))
        // After MAX_EVENTS more records exactly MAX_EVENTS remain, the first being E0, so the
        // oldest are dropped and recent lists oldest first.
        repeat(MessageReceiveDiagnosticStore.MAX_EVENTS) { record("E$it") }
        val trimmed = MessageReceiveDiagnosticStore.recent(backend)
        assertEquals(MessageReceiveDiagnosticStore.MAX_EVENTS, trimmed.size)
        assertTrue(trimmed.first().endsWith("E0"))
        // Stored text that cannot be parsed reads as an empty list instead of an error.
        backend.value = "not json"
        assertEquals(emptyList<String>(), MessageReceiveDiagnosticStore.recent(backend))
    }

    @Test
    fun stableMessageIdKeepsFieldsApart() {
        // The fields are kept apart inside the id, so "a","bc" and "ab","c" give different ids,
        // and the timestamp takes part as well.
        val id = IncomingSmsIdentity.stableMessageId("a", "bc", 1)
        assertEquals(id, IncomingSmsIdentity.stableMessageId("a", "bc", 1))
        assertNotEquals(id, IncomingSmsIdentity.stableMessageId("ab", "c", 1))
        assertNotEquals(id, IncomingSmsIdentity.stableMessageId("a", "bc", 2))
    }

    @Test
    fun mmsDecoders() {
        // Subjects may hold RFC 2047 encoded words in B or Q form and in any charset, with plain
        // text around them kept as it is.
        assertEquals("Re: Hi there", MmsSubjectDecoder.decode("Re: =?UTF-8?B?SGk=?= there"))
        // In a Q word the underscore stands for a space.
        assertEquals("café au lait", MmsSubjectDecoder.decode("=?ISO-8859-1?Q?caf=E9_au?= lait"))
        assertEquals("안녕", MmsSubjectDecoder.decode("=?EUC-KR?B?vsiz5w==?="))
        // A word that does not decode stays as written; the rest is still decoded.
        assertEquals("=?UTF-8?B?/w==?= Hi", MmsSubjectDecoder.decode("=?UTF-8?B?/w==?= =?utf-8?q?Hi?="))
        // A Q word with a bad hex escape stays as written too.
        assertEquals("=?UTF-8?Q?=ZZ?=", MmsSubjectDecoder.decode("=?UTF-8?Q?=ZZ?="))
        val plain = "plain"
        // Text with no encoded word comes back as the very same instance, not a copy.
        assertSame(plain, MmsSubjectDecoder.decode(plain))
        assertNull(MmsSubjectDecoder.decode(null))

        val euckr = "한글".toByteArray(charset("EUC-KR"))
        // Inline text wins over the part's bytes unless it is blank; the charset is passed as a
        // number, 38 with these EUC-KR bytes.
        assertEquals("inline", MmsPartTextDecoder.decode("inline", euckr, 38))
        assertEquals("한글", MmsPartTextDecoder.decode(" ", euckr, 38))
        // No text and no bytes give an empty string.
        assertEquals("", MmsPartTextDecoder.decode(null, null, 106))
        // Bytes that cannot be decoded throw instead of being replaced, and a charset number that
        // is not known throws IllegalArgumentException.
        assertThrows(CharacterCodingException::class.java) { MmsPartTextDecoder.decode(null, byteArrayOf(0xFF.toByte()), null) }
        assertThrows(IllegalArgumentException::class.java) { MmsPartTextDecoder.decode(null, euckr, 9999) }

        // Only rows of type 137 are considered, with both fields trimmed: the 151 row and the
        // blank address are skipped, so " 010 " gives "010".
        assertEquals("010", MmsAddressSelector.from(listOf(MmsAddressRow("020", "151"), MmsAddressRow(" ", "137"),
            MmsAddressRow(" 010 ", " 137 "), MmsAddressRow("030", "137"))))
        // An insert-address-token row gives null instead of falling through to the next row, and a
        // row with no type is not picked.
        assertNull(MmsAddressSelector.from(listOf(MmsAddressRow("insert-address-token", "137"), MmsAddressRow("030", "137"))))
        assertNull(MmsAddressSelector.from(listOf(MmsAddressRow("010", null))))
    }

    @Test
    fun notificationSourceNeedsMessagingPackageCategoryAndShape() {
        val messages = "com.google.android.apps.messaging"
        val titled = Bundle().apply { putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, "Family") }
        val styled = Bundle().apply { putParcelableArray(Notification.EXTRA_MESSAGES, arrayOf<android.os.Parcelable>()) }
        // The messaging package counts as RCS only with CATEGORY_MESSAGE and either a conversation
        // title or a messages array; without the category, without both extras, or from another
        // package it is an app notification.
        assertEquals(MessageSource.RCS_NOTIFICATION, NotificationSourceClassifier.sourceFor(messages, titled, Notification.CATEGORY_MESSAGE))
        assertEquals(MessageSource.RCS_NOTIFICATION, NotificationSourceClassifier.sourceFor(messages, styled, Notification.CATEGORY_MESSAGE))
        assertEquals(MessageSource.APP_NOTIFICATION, NotificationSourceClassifier.sourceFor(messages, titled, null))
        assertEquals(MessageSource.APP_NOTIFICATION, NotificationSourceClassifier.sourceFor(messages, Bundle(), Notification.CATEGORY_MESSAGE))
        assertEquals(MessageSource.APP_NOTIFICATION, NotificationSourceClassifier.sourceFor("com.chat", titled, Notification.CATEGORY_MESSAGE))
        // The other messaging package is RCS when called with its package alone, leaving the other
        // parameters at their defaults.
        assertEquals(MessageSource.RCS_NOTIFICATION, NotificationSourceClassifier.sourceFor("com.samsung.android.messaging"))
    }

    @Test
    fun notificationSenderPrefersTelUriThenTitleThenFallback() {
        fun resolve(text: String?, name: String?, uri: String?, fallback: String, titled: Boolean = false) =
            NotificationSenderResolver.resolve(text, name, uri, fallback, titled)
        // A tel: URI wins over the text and is matched without case; the name argument becomes the
        // display name.
        assertEquals(NotificationSenderInfo("010-1111-2222", "010-1111-2222", "Mom"),
            resolve("010 3333 4444", "Mom", "TEL:010-1111-2222", "x"))
        // A URI that is not tel: is ignored, so the trimmed phone-like text is used, with no
        // display name.
        assertEquals(NotificationSenderInfo("555-1234", "555-1234", null), resolve(" 555-1234 ", null, "mailto:a", "App"))
        // Text that is not phone-like becomes both value and display name, with no address.
        assertEquals(NotificationSenderInfo("Alice", null, "Alice"), resolve("Alice", null, null, "App"))
        // With nothing else the trimmed fallback is used as both value and display name.
        assertEquals(NotificationSenderInfo("App", null, "App"), resolve(null, null, null, " App "))
        // The fallback is dropped for conversations, for phone-like text and once an address is known.
        assertEquals("", resolve(null, null, null, "App", titled = true).value)
        assertEquals("", resolve(null, null, null, "555-123-4567").value)
        assertNull(resolve("5551234", null, null, "App").displayName)
    }

    @Test
    fun notificationDedupeWithinOneDay() {
        val day = 24L * 60 * 60 * 1000
        fun process(text: String, now: Long, at: Long? = null) =
            NotificationDedupeStore.shouldProcess(app, "key", "title", text, at, now)
        // The same key, title and text exactly one day later is still a duplicate, so the day
        // window includes its end.
        assertTrue(process("hi", 1_000))
        assertFalse(process("hi", 1_000 + day))
        // A given posting time makes a fingerprint apart from the null one, so the same text is
        // processed again.
        assertTrue(process("hi", 1_000, at = 5))
        // At 1_001 + day the first record is more than a day old and has expired.
        assertTrue(process("hi", 1_001 + day))
        // A record stamped in the future is dropped.
        assertTrue(process("later", 10 * day))
        // The record stamped at 10 days lies ahead of now at 5 days, so it is discarded and the
        // text processed again.
        assertTrue(process("later", 5 * day))
        assertEquals(NotificationDedupeStore.fingerprint("k", "t", "x"), NotificationDedupeStore.fingerprint("k", "t", "x", null))
        // The fields stay apart in the fingerprint, so "ab","c" and "a","bc" differ.
        assertNotEquals(NotificationDedupeStore.fingerprint("k", "ab", "c"), NotificationDedupeStore.fingerprint("k", "a", "bc"))
    }
}
