/*
 * Builds a string-valued summary of the app's most recent process exit from Android's historical
 * exit records. `snapshot` checks the API level and `ActivityManager`, then picks the newest
 * record. Where the platform allows, it reads a size-capped trace and hands the raw numbers to
 * `fromValues` to become labels. `parseTrace` scans the trace for the first throwable name, which
 * it maps to a coarse category, and for the first stack frame inside the app's own package. When
 * the trace names no exception, the exit reason supplies a fallback type.
 */
package com.alremex.smsforwarder.relay

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal object ApplicationExitDiagnostics {
    /**
     * A frame counts as the app's own only when it starts with "at " plus this prefix. The
     * trailing dot stops a sibling package with a longer name from matching.
     */
    private const val APP_PACKAGE_PREFIX = "com.alremex.smsforwarder."
    /**
     * Caps the bytes copied from a trace stream at 65,536, so a huge trace cannot grow memory
     * without limit.
     */
    private const val MAX_TRACE_BYTES = 64 * 1024

    /**
     * Every string field falls back to "UNKNOWN" when nothing is known, and `supported` is false
     * only below API 30.
     */
    data class Snapshot(
        val supported: Boolean,
        val reason: String,
        val timestampMillis: Long?,
        val importance: String,
        val status: String,
        val exceptionType: String,
        val codeLocation: String,
        val traceAvailable: Boolean,
    )

    fun snapshot(context: Context): Snapshot {
        /**
         * Exit records exist only from API 30 (R), so older devices get a fixed unsupported
         * snapshot.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Snapshot(
                supported = false,
                reason = "UNSUPPORTED",
                timestampMillis = null,
                importance = "UNKNOWN",
                status = "UNKNOWN",
                exceptionType = "UNKNOWN",
                codeLocation = "UNKNOWN",
                traceAvailable = false,
            )
        }
        val activityManager = context.getSystemService(ActivityManager::class.java)
            ?: return Snapshot(
                supported = true,
                reason = "UNAVAILABLE",
                timestampMillis = null,
                importance = "UNKNOWN",
                status = "UNKNOWN",
                exceptionType = "UNKNOWN",
                codeLocation = "UNKNOWN",
                traceAvailable = false,
            )
        val latest = runCatching {
            // A pid of 0 and a max of 0 ask for all records of this package, and `maxByOrNull`
            // picks the newest. Both an empty list and a thrown exception end in NO_RECORD.
            activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0).maxByOrNull { it.timestamp }
        }.getOrNull()
            ?: return Snapshot(
                supported = true,
                reason = "NO_RECORD",
                timestampMillis = null,
                importance = "UNKNOWN",
                status = "UNKNOWN",
                exceptionType = "UNKNOWN",
                codeLocation = "UNKNOWN",
                traceAvailable = false,
            )
        val trace = readTrace(latest)
        /**
         * A timestamp of zero or less becomes null rather than an epoch time.
         */
        return fromValues(
            reason = latest.reason,
            timestampMillis = latest.timestamp.takeIf { it > 0L },
            importance = latest.importance,
            status = latest.status,
            trace = trace,
        )
    }

    internal fun fromValues(
        reason: Int,
        timestampMillis: Long?,
        importance: Int,
        status: Int,
        trace: String?,
    ): Snapshot {
        // A null trace is parsed as empty text, which leaves both details at "UNKNOWN".
        val details = parseTrace(trace.orEmpty())
        // The exception type prefers the trace. For example, the line
        // "java.lang.IllegalStateException: x" gives ILLEGAL_STATE, while an ANR whose trace holds
        // no throwable gets "ANR" from `defaultExceptionType`. `traceAvailable` only reports that
        // non-blank text was read, even if parsing found nothing.
        return Snapshot(
            supported = true,
            reason = reasonLabel(reason),
            timestampMillis = timestampMillis,
            importance = importanceLabel(importance),
            status = status.toString(),
            exceptionType = details.exceptionType.takeUnless { it == "UNKNOWN" } ?: defaultExceptionType(reason),
            codeLocation = details.codeLocation,
            traceAvailable = !trace.isNullOrBlank(),
        )
    }

    /**
     * Each detail is fixed by the first line that yields it, and later lines cannot overwrite it.
     */
    internal fun parseTrace(trace: String): TraceDetails {
        var exceptionType = "UNKNOWN"
        var codeLocation = "UNKNOWN"
        // Scans at most 2,000 lines, which bounds the work on long traces.
        trace.lineSequence().take(2_000).forEach { rawLine ->
            if (exceptionType == "UNKNOWN") {
                exceptionType = extractThrowable(rawLine)?.let(::classifyException) ?: exceptionType
            }
            if (codeLocation == "UNKNOWN") {
                codeLocation = extractAppLocation(rawLine) ?: codeLocation
            }
        }
        return TraceDetails(exceptionType, codeLocation)
    }

    /**
     * Only the listed codes get a label; any other reason code becomes "UNKNOWN".
     */
    internal fun reasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        else -> "UNKNOWN"
    }

    internal fun importanceLabel(importance: Int): String = when (importance) {
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "FOREGROUND"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "VISIBLE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "PERCEPTIBLE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "SERVICE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "CACHED"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> "GONE"
        ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> "CANT_SAVE_STATE"
        else -> "UNKNOWN"
    }

    /**
     * Used only when the trace yields no throwable. REASON_CRASH is absent here, so a Java crash
     * with no readable trace stays "UNKNOWN".
     */
    private fun defaultExceptionType(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
        else -> "UNKNOWN"
    }

    /**
     * Matches a line whose first token is a dotted name ending in Exception, Error or Throwable,
     * followed by a colon or the end of the line. "Caused by: java.io.IOException" does not match,
     * because the line starts with "Caused".
     */
    private fun extractThrowable(line: String): String? =
        Regex("""^\s*([A-Za-z_$][A-Za-z0-9_$.]*(?:Exception|Error|Throwable))(?::|\s*$)""")
            .find(line)
            ?.groupValues
            ?.getOrNull(1)

    /**
     * Specific suffixes are tested before the generic ones, so IllegalStateException gives
     * ILLEGAL_STATE, not RUNTIME. A name ending in Throwable yields "UNKNOWN", which `parseTrace`
     * treats as not found, so it keeps scanning.
     */
    private fun classifyException(type: String): String = when {
        type.endsWith("NullPointerException") -> "NULL_POINTER"
        type.endsWith("IllegalStateException") -> "ILLEGAL_STATE"
        type.endsWith("IllegalArgumentException") -> "ILLEGAL_ARGUMENT"
        type.endsWith("IndexOutOfBoundsException") -> "INDEX"
        type.endsWith("SecurityException") -> "SECURITY"
        type.endsWith("BadTokenException") -> "WINDOW"
        type.endsWith("OutOfMemoryError") -> "OUT_OF_MEMORY"
        type.endsWith("StackOverflowError") -> "STACK_OVERFLOW"
        type.endsWith("RuntimeException") -> "RUNTIME"
        type.endsWith("Exception") -> "EXCEPTION"
        type.endsWith("Error") -> "ERROR"
        else -> "UNKNOWN"
    }

    // Turns an app stack frame "at pkg.Class.method(File.kt:12)" into "Class#method:12".
    private fun extractAppLocation(line: String): String? {
        val stack = line.trimStart()
        if (!stack.startsWith("at $APP_PACKAGE_PREFIX")) return null
        val symbolAndLocation = stack.removePrefix("at ")
        // The last parenthesis is used, and it must not sit at index 0, so a line with no method
        // symbol is rejected.
        val openParen = symbolAndLocation.lastIndexOf('(').takeIf { it > 0 } ?: return null
        val symbol = symbolAndLocation.substring(0, openParen)
        val location = symbolAndLocation.substring(openParen + 1).removeSuffix(")")
        val sourceParts = location.split(':')
        // Only "File:digits" is accepted. "Native Method" and "Unknown Source" have no colon and
        // return null.
        if (sourceParts.size != 2 || sourceParts[1].any { !it.isDigit() }) return null
        val relativeSymbol = symbol.removePrefix(APP_PACKAGE_PREFIX)
        // Sub-packages stay in the class part. "at
        // com.alremex.smsforwarder.relay.Foo$Bar.run(Foo.kt:12)" gives "relay.Foo$Bar#run:12".
        val separator = relativeSymbol.lastIndexOf('.').takeIf { it > 0 } ?: return null
        val className = relativeSymbol.substring(0, separator)
        val methodName = relativeSymbol.substring(separator + 1)
        // Guards against frames such as "relay.Foo." that split into an empty part.
        if (className.isBlank() || methodName.isBlank()) return null
        return "$className#$methodName:${sourceParts[1]}"
    }

    private fun readTrace(info: ApplicationExitInfo): String? {
        // The trace is read only on API 31 (S) and above; on API 30 the snapshot has no trace
        // details.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return runCatching {
            // `use` closes the stream, and any read failure yields null, the same as having no
            // trace.
            info.traceInputStream?.use { input -> readBounded(input) }
        }.getOrNull()
    }

    /**
     * Reads in 4 KiB chunks and shrinks the last request to the remaining allowance. For example,
     * after 63,000 bytes only 2,536 more are asked for.
     */
    private fun readBounded(input: InputStream): String {
        val buffer = ByteArray(4 * 1024)
        val output = ByteArrayOutputStream()
        var copied = 0
        while (copied < MAX_TRACE_BYTES) {
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_TRACE_BYTES - copied))
            // A read of 0 or -1 ends the copy early.
            if (read <= 0) break
            output.write(buffer, 0, read)
            copied += read
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * A field stays "UNKNOWN" when no trace line supplied it.
     */
    data class TraceDetails(
        val exceptionType: String,
        val codeLocation: String,
    )
}
