/*
 * Checks the diagnostics sanitizers as pure JVM logic. UnifiedDiagnosticReport.safeEvent keeps an
 * event only if its leading name is allowed, and then keeps only allowed key=value or bare tokens
 * for that event. compact folds consecutive repeats. UncaughtExceptionDiagnostics turns a
 * throwable into a one-line event holding only a type label and the first app frame, parses such
 * lines back, and wraps a handler that records before passing the throwable on.
 */
package com.alremex.smsforwarder.relay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Pure logic: no Android API is touched, so no Robolectric. */
class DiagnosticsRulesTest {
    @Test
    fun reportKeepsOnlyAllowListedEventsAndTokens() {
        // The leading time, the phone field, eventAtMs and the uppercase errorCode are dropped. Of
        // the repeated keys, only jobRef=AB12 and the first codeLocation survive, and "a b" splits
        // into tokens that are not kept.
        assertEquals(
            "RELAY_FAILED error_code=http_timeout HTTP_503 jobRef=AB12 codeLocation=relay.X\$Y#<init>:42",
            UnifiedDiagnosticReport.safeEvent(
                "10:00 RELAY_FAILED errorCode=HTTP_TIMEOUT error_code=http_timeout phone=01012345678 HTTP_503 " +
                    "eventAtMs=12345678901234 jobRef=AB12 jobRef=ABCDEFGHI codeLocation=relay.X\$Y#<init>:42 codeLocation=a b",
            ),
        )
        // Allowed keys depend on the event name: historyType, errorCode and stage are all dropped
        // for this event.
        assertEquals(
            "MMS_RCS_DUPLICATE_CANDIDATE senderMatch=true historySource=RCS_NOTIFICATION",
            UnifiedDiagnosticReport.safeEvent(
                "MMS_RCS_DUPLICATE_CANDIDATE senderMatch=true historySource=RCS_NOTIFICATION historyType=mms errorCode=1abc stage=secret",
            ),
        )
        // Only the first relayStatus is kept.
        assertEquals("SMS_SENT_FAILED relayStatus=HTTP_409", UnifiedDiagnosticReport.safeEvent("SMS_SENT_FAILED relayStatus=HTTP_409 relayStatus=DENIED"))
        // An event name that is not on the allow list yields null for the whole line.
        assertNull(UnifiedDiagnosticReport.safeEvent("sms_received errorCode=x"))
        // Only consecutive runs fold, with a count suffix, so the final A stays separate.
        assertEquals(listOf("A (반복 2회)", "B", "A"), UnifiedDiagnosticReport.compact(listOf("A", "A", "B", "A")))
    }

    /**
     * A line number of -2 marks a native method in StackTraceElement.
     */
    private fun frame(className: String, line: Int = 12) = StackTraceElement(className, "run", "F.kt", line)

    private fun withFrames(error: Throwable, vararg frames: StackTraceElement) = error.apply { stackTrace = arrayOf(*frames) }

    @Test
    fun uncaughtEventsRecordOnlyTypeAndFirstAppFrame() {
        val thrown = withFrames(
            IllegalStateException("secret 010-1234-5678"),
            frame("java.lang.Thread"),
            frame("com.alremex.smsforwarder.sms.Native", -2),
            frame("com.alremex.smsforwarder.sms.Worker"),
            frame("com.alremex.smsforwarder.Other"),
        )
        val event = UncaughtExceptionDiagnostics.event(5, thrown)
        // The exception message never appears. java.lang.Thread and the native frame are skipped,
        // and the package prefix is cut from the first app frame, leaving sms.Worker#run:12.
        assertEquals("APP_UNCAUGHT_EXCEPTION eventAtMs=5 exceptionType=ILLEGAL_STATE codeLocation=sms.Worker#run:12", event)
        assertEquals(UncaughtExceptionDiagnostics.Record(5, "ILLEGAL_STATE", "sms.Worker#run:12"), UncaughtExceptionDiagnostics.parseEvent(event))
        // Each class maps to a fixed label, and a bare Throwable becomes UNKNOWN.
        mapOf(
            ArrayIndexOutOfBoundsException() to "INDEX",
            SecurityException() to "SECURITY",
            RuntimeException() to "RUNTIME",
            NumberFormatException() to "EXCEPTION",
            StackOverflowError() to "STACK_OVERFLOW",
            Throwable() to "UNKNOWN",
        ).forEach { (error, type) -> assertEquals(type, UncaughtExceptionDiagnostics.safeDetails(withFrames(error)).exceptionType) }
        // With no app frame, the code location is UNKNOWN.
        assertEquals("UNKNOWN", UncaughtExceptionDiagnostics.safeDetails(withFrames(RuntimeException(), frame("java.lang.Thread"))).codeLocation)
        // A negative time is written as 0, which never reads back; unknown types are refused too.
        assertNull(UncaughtExceptionDiagnostics.parseEvent(UncaughtExceptionDiagnostics.event(-1, thrown)))
        assertNull(UncaughtExceptionDiagnostics.parseEvent(event.replace("ILLEGAL_STATE", "BOGUS")))
        val older = UncaughtExceptionDiagnostics.event(4, withFrames(RuntimeException()))
        // latest returns the parsed record with the greatest timestamp, and a line with trailing
        // text does not stop the selection.
        assertEquals(5L, UncaughtExceptionDiagnostics.latest(listOf(older, event, "$event extra"))!!.timestampMillis)
    }

    @Test
    fun handlerRecordsBeforeDelegatingAndOnlyOnce() {
        val recorded = mutableListOf<String>()
        val logged = mutableListOf<String>()
        val delegated = mutableListOf<Throwable>()
        var store = true
        // lateinit lets the delegate lambda call back into the same handler, to check that
        // re-entry is dropped.
        lateinit var handler: UncaughtExceptionDiagnostics.Handler
        handler = UncaughtExceptionDiagnostics.Handler(
            delegate = { thread, error ->
                delegated += error
                // A second exception raised while handling is dropped.
                handler.uncaughtException(thread, IllegalStateException())
            },
            now = { 7 },
            recorder = { recorded += it; store },
            logger = { logged += it },
        )
        val first = withFrames(NullPointerException())
        handler.uncaughtException(Thread.currentThread(), first)
        // The event is recorded before the delegate runs, using the injected clock value 7.
        assertEquals(listOf("APP_UNCAUGHT_EXCEPTION eventAtMs=7 exceptionType=NULL_POINTER codeLocation=UNKNOWN"), recorded)
        assertEquals(listOf<Throwable>(first), delegated)
        // Nothing is logged while the recorder reports success.
        assertEquals(emptyList<String>(), logged)
        store = false
        handler.uncaughtException(Thread.currentThread(), withFrames(OutOfMemoryError()))
        // When the recorder returns false, only the exception type is logged, in a store-failed
        // line.
        assertEquals(listOf("UNCAUGHT_DIAGNOSTIC_STORE_FAILED exceptionType=OUT_OF_MEMORY"), logged)
        // The delegate runs even when storing fails; each re-entrant call is dropped, so it sees
        // two throwables, not four.
        assertEquals(2, delegated.size)
    }
}
