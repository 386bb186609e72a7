/*
 * Installs a process-wide uncaught-exception handler that reduces each crash to a one-line event
 * string and stores it through RelayDiagnosticStore. The event holds only a timestamp, a coarse
 * exception category and the first stack frame inside the app package. After storing, the handler
 * passes the crash on to whatever handler was installed before. parseEvent reads the same line
 * format back, and latest returns the last well-formed stored event, so any change to event must
 * be mirrored in eventPattern.
 */
package com.alremex.smsforwarder.relay

import android.content.Context
import android.util.Log

object UncaughtExceptionDiagnostics {
    data class Record(
        val timestampMillis: Long,
        val exceptionType: String,
        val codeLocation: String,
    )

    data class SafeDetails(
        val exceptionType: String,
        val codeLocation: String,
    )

    private const val TAG = "UncaughtExceptionDiag"
    private const val EVENT = "APP_UNCAUGHT_EXCEPTION"
    private const val APP_PACKAGE_PREFIX = "com.alremex.smsforwarder."

    /**
     * The timestamp allows up to 13 digits, and codeLocation must be either Class#method:line or
     * the literal UNKNOWN.
     */
    private val eventPattern = Regex(
        "^$EVENT eventAtMs=([0-9]{1,13}) exceptionType=([A-Z_]+) codeLocation=([A-Za-z0-9_.$]+#[A-Za-z0-9_$<>]+:[0-9]+|UNKNOWN)$",
    )
    private val locationPattern = Regex("^[A-Za-z0-9_.$]+#[A-Za-z0-9_$<>]+:[0-9]+$")
    private val allowedExceptionTypes = setOf(
        "NULL_POINTER",
        "ILLEGAL_STATE",
        "ILLEGAL_ARGUMENT",
        "INDEX",
        "SECURITY",
        "WINDOW",
        "OUT_OF_MEMORY",
        "STACK_OVERFLOW",
        "RUNTIME",
        "EXCEPTION",
        "ERROR",
        "UNKNOWN",
    )

    private val lock = Any()
    /**
     * Read and written only under lock. It becomes true only after the new handler is set, so a
     * failed install can be retried.
     */
    private var installed = false

    fun install(context: Context) {
        runCatching {
            synchronized(lock) {
                // The lambdas are inline, so this returns from install itself, and a second call
                // never wraps the handler around itself.
                if (installed) return
                val appContext = context.applicationContext
                // May be null when no handler was set before; Handler accepts a null delegate.
                val previous = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(
                    Handler(
                        delegate = previous,
                        now = { System.currentTimeMillis() },
                        recorder = { event -> RelayDiagnosticStore.record(appContext, event) },
                        logger = { message -> Log.w(TAG, message) },
                    ),
                )
                installed = true
            }
        }.onFailure {
            runCatching { Log.w(TAG, "UNCAUGHT_HANDLER_INSTALL_FAILED") }
        }
    }

    fun latest(context: Context): Record? {
        return runCatching {
            latest(RelayDiagnosticStore.recent(context))
        }.getOrNull()
    }

    internal fun latest(events: List<String>): Record? {
        // Scans from the end of the list and skips entries that fail to parse, so the last valid
        // entry wins; an empty or fully invalid list gives null.
        return events.asReversed().firstNotNullOfOrNull(::parseEvent)
    }

    internal fun safeDetails(error: Throwable): SafeDetails {
        val typeName = runCatching { error.javaClass.name }.getOrDefault("")
        // Only the first frame inside the app's own package is reported.
        val location = runCatching {
            error.stackTrace.asSequence()
                .mapNotNull(::safeLocation)
                .firstOrNull()
        }.getOrNull() ?: "UNKNOWN"
        return SafeDetails(
            exceptionType = classify(typeName),
            codeLocation = location,
        )
    }

    internal fun event(timestampMillis: Long, error: Throwable): String {
        val details = safeDetails(error)
        // A negative clock value is clamped to 0 rather than written with a minus sign.
        return "$EVENT eventAtMs=${timestampMillis.coerceAtLeast(0)} " +
            "exceptionType=${details.exceptionType} codeLocation=${details.codeLocation}"
    }

    internal fun parseEvent(value: String): Record? {
        val match = eventPattern.matchEntire(value) ?: return null
        // Thirteen digits always fit in a Long, so only a zero timestamp is rejected here.
        val timestamp = match.groupValues[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val type = match.groupValues[2].takeIf { it in allowedExceptionTypes } ?: return null
        val location = match.groupValues[3]
            .takeIf { locationPattern.matches(it) || it == "UNKNOWN" }
            ?: return null
        return Record(timestamp, type, location)
    }

    /**
     * Order matters because many names share suffixes: "java.lang.IllegalStateException" stops at
     * ILLEGAL_STATE before the RuntimeException and Exception checks,
     * "java.lang.ArrayIndexOutOfBoundsException" gives INDEX, and an empty name gives UNKNOWN.
     */
    private fun classify(typeName: String): String = when {
        typeName.endsWith("NullPointerException") -> "NULL_POINTER"
        typeName.endsWith("IllegalStateException") -> "ILLEGAL_STATE"
        typeName.endsWith("IllegalArgumentException") -> "ILLEGAL_ARGUMENT"
        typeName.endsWith("IndexOutOfBoundsException") -> "INDEX"
        typeName.endsWith("SecurityException") -> "SECURITY"
        typeName.endsWith("BadTokenException") -> "WINDOW"
        typeName.endsWith("OutOfMemoryError") -> "OUT_OF_MEMORY"
        typeName.endsWith("StackOverflowError") -> "STACK_OVERFLOW"
        typeName.endsWith("RuntimeException") -> "RUNTIME"
        typeName.endsWith("Exception") -> "EXCEPTION"
        typeName.endsWith("Error") -> "ERROR"
        else -> "UNKNOWN"
    }

    private fun safeLocation(frame: StackTraceElement): String? {
        val className = frame.className
        if (!className.startsWith(APP_PACKAGE_PREFIX)) {
            return null
        }
        val safeClassName = className.removePrefix(APP_PACKAGE_PREFIX)
        val methodName = frame.methodName
        val lineNumber = frame.lineNumber
        if (safeClassName.isBlank() || methodName.isBlank() || lineNumber < 0) {
            return null
        }
        return "$safeClassName#$methodName:$lineNumber".takeIf { locationPattern.matches(it) }
    }

    /**
     * Clock, store and log come in as lambdas, and install wires them to the real system services.
     */
    internal class Handler(
        private val delegate: Thread.UncaughtExceptionHandler?,
        private val now: () -> Long,
        private val recorder: (String) -> Boolean,
        private val logger: (String) -> Unit,
    ) : Thread.UncaughtExceptionHandler {
        // Guards against re-entering the handler on the same thread.
        private val handling = ThreadLocal.withInitial { false }

        override fun uncaughtException(thread: Thread, error: Throwable) {
            // Stops recursion if recording or the delegate raises another uncaught exception on
            // this thread while it is being handled.
            if (handling.get()) {
                return
            }
            handling.set(true)
            val recorded = runCatching {
                recorder(event(now(), error))
            }.getOrDefault(false)
            // This runs when the recorder returns false or throws; only the category is logged.
            if (!recorded) {
                val type = runCatching {
                    safeDetails(error).exceptionType
                }.getOrDefault("UNKNOWN")
                runCatching { logger("UNCAUGHT_DIAGNOSTIC_STORE_FAILED exceptionType=$type") }
            }
            // Called last, so the event is stored before the earlier handler takes over; its
            // failure is swallowed.
            runCatching {
                delegate?.uncaughtException(thread, error)
            }
            // Clears the flag so later crashes on a reused thread are handled again.
            handling.remove()
        }
    }
}
