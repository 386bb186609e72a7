/*
 * Keeps a bounded rolling log of short diagnostic strings, stored as one JSON array under a single
 * shared-preferences key. The Context-taking methods wrap the application context in a
 * SharedPreferencesBackend and delegate to internal overloads that take any Backend. Those
 * overloads are synchronized on the object, so each read-trim-append-rewrite cycle runs without
 * interleaving in-process. Reads always go through read, which repairs nothing but hides malformed
 * data as an empty log.
 */
package com.alremex.smsforwarder.relay

import android.content.Context
import org.json.JSONArray

object RelayDiagnosticStore {
    const val MAX_EVENTS: Int = 40
    private const val PREFERENCES = "relay_diagnostics"
    private const val EVENTS_KEY = "events"
    private const val MAX_EVENT_LENGTH = 512

    /**
     * Failures from opening preferences are caught here as well, so callers get false instead of
     * an exception.
     */
    fun record(context: Context, event: String): Boolean = runCatching {
        record(SharedPreferencesBackend(context.applicationContext), event)
    }.getOrDefault(false)

    fun recent(context: Context): List<String> =
        recent(SharedPreferencesBackend(context.applicationContext))

    fun clear(context: Context) {
        clear(SharedPreferencesBackend(context.applicationContext))
    }

    @Synchronized
    internal fun record(backend: Backend, event: String): Boolean = runCatching {
        // Truncation happens before the blank check, so an over-long event is stored as its first
        // 512 characters.
        val sanitized = event.take(MAX_EVENT_LENGTH)
        if (sanitized.isBlank()) return@runCatching false
        val existing = read(backend).toMutableList()
        // Consecutive duplicates are stored only once.
        if (existing.lastOrNull() == sanitized) return@runCatching true
        // read returns at most 40 entries, so at 40 this removes one (subList(0, 1)) and the
        // append brings the size back to 40.
        if (existing.size >= MAX_EVENTS) {
            existing.subList(0, existing.size - MAX_EVENTS + 1).clear()
        }
        existing += sanitized
        // The result is the commit outcome from the backend, so true means the whole array was
        // written.
        backend.write(JSONArray(existing).toString())
    }.getOrDefault(false)

    @Synchronized
    internal fun recent(backend: Backend): List<String> = read(backend)

    @Synchronized
    internal fun clear(backend: Backend) {
        backend.clear()
    }

    private fun read(backend: Backend): List<String> {
        // A missing key means an empty log.
        val raw = backend.read() ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Blank entries are skipped, so an empty or blank slot never appears in
                    // recent.
                    array.optString(index).takeIf(String::isNotBlank)?.let(::add)
                }
            }.takeLast(MAX_EVENTS)
        }.getOrDefault(emptyList())
    }

    /**
     * write and clear report whether the synchronous commit succeeded.
     */
    internal interface Backend {
        fun read(): String?
        fun write(value: String): Boolean
        fun clear(): Boolean
    }

    private class SharedPreferencesBackend(context: Context) : Backend {
        private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        override fun read(): String? = preferences.getString(EVENTS_KEY, null)

        override fun write(value: String): Boolean =
            preferences.edit().putString(EVENTS_KEY, value).commit()

        override fun clear(): Boolean =
            preferences.edit().remove(EVENTS_KEY).commit()
    }
}
