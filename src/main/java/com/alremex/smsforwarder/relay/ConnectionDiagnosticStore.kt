/*
 * Keeps the last sync error code and the last push error code in private shared preferences, one
 * key each. Recording turns a throwable into a short lowercase code: a `RelayApiException`'s code
 * when it fits the allowed pattern, otherwise "local_error". Reads check the stored value against
 * the same pattern, so a non-matching value returns null.
 */
package com.alremex.smsforwarder.relay

import android.content.Context

internal object ConnectionDiagnosticStore {
    private const val PREFERENCES = "connection_diagnostics"
    private const val LAST_SYNC_ERROR = "last_sync_error_code"
    private const val LAST_PUSH_ERROR = "last_push_error_code"
    /**
     * The code must start with a lowercase letter, followed by up to 79 characters from a-z,
     * digits, "_", ".", ":" and "-", giving 1 to 80 characters in all.
     */
    private val codePattern = Regex("^[a-z][a-z0-9_.:-]{0,79}$")

    fun recordSyncError(context: Context, error: Throwable) {
        record(context, LAST_SYNC_ERROR, errorCode(error))
    }

    fun recordPushError(context: Context, error: Throwable) {
        record(context, LAST_PUSH_ERROR, errorCode(error))
    }

    fun lastSyncErrorCode(context: Context): String? = read(context, LAST_SYNC_ERROR)

    fun lastPushErrorCode(context: Context): String? = read(context, LAST_PUSH_ERROR)

    internal fun errorCode(error: Throwable): String {
        val relayError = error as? RelayApiClient.RelayApiException
        // Any other throwable, or an API code that fails the pattern, maps to "local_error".
        return sanitize(relayError?.code) ?: "local_error"
    }

    internal fun sanitize(value: String?): String? {
        // Lowercasing happens before the check, so "AUTH_FAILED" is kept as "auth_failed".
        val candidate = value?.lowercase() ?: return null
        return candidate.takeIf(codePattern::matches)
    }

    /**
     * `commit` writes synchronously before returning, unlike `apply`.
     */
    private fun record(context: Context, key: String, value: String?) {
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(key, sanitize(value) ?: "unknown")
            .commit()
    }

    private fun read(context: Context, key: String): String? =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(key, null)
            ?.let(::sanitize)
}
