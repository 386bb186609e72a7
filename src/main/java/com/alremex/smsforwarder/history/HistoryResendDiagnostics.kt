/*
 * Builds one space-separated diagnostic line for history resend events. Stages, exception types
 * and diagnostic tokens must come from fixed sets, and event names and error codes must match
 * patterns. record supplies the current time, a recorder that writes to RelayDiagnosticStore and a
 * warning logger, then hands off to recordEvent. recordEvent builds and returns the line. When
 * storing the line fails or throws, a short fallback summary is logged instead.
 */
package com.alremex.smsforwarder.history

import android.content.Context
import android.util.Log
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import java.util.Locale

object HistoryResendDiagnostics {
    private const val TAG = "HistoryResendDiag"
    /**
     * A stage outside this set is never written as given.
     */
    private val allowedStages = setOf(
        "HISTORY_LOAD",
        "RULE_LOAD",
        "PREVIEW_BUILD",
        "DIALOG_BUILD",
        "DIALOG_SHOW",
        "RULE_EVALUATION",
        "TEMPLATE_RENDER",
        "UNKNOWN"
    )
    private val allowedExceptionTypes = setOf(
        "PATTERN",
        "NULL_POINTER",
        "ILLEGAL_ARGUMENT",
        "INDEX",
        "ILLEGAL_STATE",
        "SECURITY",
        "WINDOW",
        "UNKNOWN"
    )
    /**
     * An event name must start with an uppercase letter and be at most 64 characters of uppercase
     * letters, digits or underscores.
     */
    private val safeEventName = Regex("^[A-Z][A-Z0-9_]{0,63}$")
    /**
     * An error code must start with a lowercase letter and be at most 80 characters of lowercase
     * letters, digits and the characters _.:-.
     */
    private val safeErrorCode = Regex("^[a-z][a-z0-9_.:-]{0,79}$")

    fun record(
        context: Context,
        event: String,
        stage: String? = null,
        error: Throwable? = null,
        errorCode: String? = null
    ) {
        recordEvent(
            event = event,
            stage = stage,
            error = error,
            errorCode = errorCode,
            timestampMillis = System.currentTimeMillis(),
            recorder = { RelayDiagnosticStore.record(context, it) },
            logger = { message -> Log.w(TAG, message) }
        )
    }

    /**
     * Takes the recorder and logger as functions, so it runs without a Context. Example: event
     * RULE_LOAD_FAILED, stage PREVIEW_BUILD, an error, no code and timestamp 1000 give
     * "RULE_LOAD_FAILED stage=PREVIEW_BUILD error_code=resend_preview_build_failed
     * eventAtMs=1000", followed by any safe diagnostics.
     */
    internal fun recordEvent(
        event: String,
        stage: String? = null,
        error: Throwable? = null,
        errorCode: String? = null,
        timestampMillis: Long? = null,
        recorder: (String) -> Boolean,
        logger: (String) -> Unit
    ): String {
        // With an error present, a missing or unknown stage becomes UNKNOWN; without an error, no
        // stage token is written.
        val safeStage = when {
            stage != null && allowedStages.contains(stage) -> stage
            error != null -> "UNKNOWN"
            else -> null
        }
        // Only tokens that pass isSafeDiagnostic are kept; every other diagnostic from the failure
        // is dropped.
        val safeDiagnostics = error?.diagnostics().orEmpty().filter { value ->
            value.isSafeDiagnostic()
        }
        // A code that fails the pattern is replaced by one built from the stage, but only when
        // there is an error; for example, stage UNKNOWN gives resend_unknown_failed.
        val safeCode = when {
            errorCode != null && safeErrorCode.matches(errorCode) -> errorCode
            safeStage != null && error != null -> "resend_${safeStage.lowercase(Locale.ROOT)}_failed"
            else -> null
        }
        val parts = buildList {
            safeStage?.let { add("stage=$it") }
            safeCode?.let { add("error_code=$it") }
            // A null, zero or negative timestamp is left out.
            timestampMillis?.takeIf { it > 0L }?.let { add("eventAtMs=$it") }
            addAll(safeDiagnostics)
        }
        // An event name that does not match the pattern is written as UNKNOWN.
        val safeEvent = event.takeIf { safeEventName.matches(it) } ?: "UNKNOWN"
        val message = listOf(safeEvent).plus(parts).joinToString(" ")
        // A recorder exception counts as not stored.
        val stored = runCatching { recorder(message) }.getOrDefault(false)
        if (!stored) {
            // The fallback repeats the first exceptionType token; with no error it reports NONE,
            // and a logger exception is swallowed.
            val exceptionType = safeDiagnostics
                .firstOrNull { it.startsWith("exceptionType=") }
                ?.substringAfter('=')
                ?.takeIf { allowedExceptionTypes.contains(it) }
                ?: if (error == null) "NONE" else "UNKNOWN"
            runCatching {
                logger(
                    "RESEND_DIAGNOSTIC_STORE_FAILED " +
                        "event=$safeEvent stage=${safeStage ?: "NONE"} " +
                        "errorCode=${safeCode ?: "NONE"} exceptionType=$exceptionType"
                )
            }
        }
        return message
    }

    // Walks at most 8 levels of the cause chain looking for a failure that carries its own diagnostics.
    private fun Throwable.diagnostics(): Array<String> {
        // Stops at the first PreviewFailure or RenderFailure; otherwise ForwardingTemplate's
        // failureDiagnostics describes the throwable where the walk ends.
        var current: Throwable = this
        for (depth in 0 until 8) {
            when (current) {
                is HistorySmsResendPreview.PreviewFailure -> return current.diagnostics
                is ForwardingTemplate.RenderFailure -> {
                    return ForwardingTemplate().failureDiagnostics(current)
                }
            }
            // A missing or self-referencing cause ends the walk at the current throwable.
            val next = current.cause ?: return ForwardingTemplate().failureDiagnostics(current)
            if (next === current) return ForwardingTemplate().failureDiagnostics(current)
            current = next
        }
        return ForwardingTemplate().failureDiagnostics(current)
    }

    /**
     * Accepts only renderStage, exceptionType and placeholderType tokens with listed values; for
     * example, renderStage=TIME_FORMAT passes, and any other key fails.
     */
    private fun String.isSafeDiagnostic(): Boolean =
        when {
            startsWith("renderStage=") -> substringAfter('=') in setOf(
                "EXPAND_VALUES",
                "TIME_FORMAT",
                "UNKNOWN_PLACEHOLDER",
                "CONCATENATE",
                "UNKNOWN"
            )
            startsWith("exceptionType=") -> substringAfter('=') in allowedExceptionTypes
            startsWith("placeholderType=") -> substringAfter('=') in setOf(
                "NONE",
                "ORIGINAL",
                "SENDER",
                "SOURCE",
                "TIME",
                "MULTIPLE",
                "UNKNOWN"
            )
            else -> false
        }
}
