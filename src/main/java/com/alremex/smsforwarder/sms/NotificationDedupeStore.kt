/*
 * Decides whether a notification was already handled by keeping SHA-256 fingerprints in private
 * shared preferences as a JSON array. shouldProcess reads the stored records, drops expired ones,
 * and then either reports a repeat or appends the new fingerprint. Both paths write the pruned
 * list back with commit, so the store is updated before the call returns. read skips malformed
 * entries and treats an unreadable value as empty.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object NotificationDedupeStore {
    private const val PREFERENCES = "notification_dedupe"
    private const val KEY = "fingerprints"
    private const val MAX_RECORDS = 128
    private const val RETENTION_MILLIS = 24L * 60L * 60L * 1_000L

    fun shouldProcess(
        context: Context,
        notificationKey: String,
        title: String,
        text: String,
        messageTimestampMillis: Long? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Keeps records from the last 24 hours, 86,400,000 ms; a record stamped later than
        // nowMillis gives a negative difference and is dropped as well.
        val records = read(preferences)
            .filter { nowMillis - it.timestampMillis in 0..RETENTION_MILLIS }
            .toMutableList()
        val fingerprint = fingerprint(notificationKey, title, text, messageTimestampMillis)
        if (records.any { it.value == fingerprint }) {
            preferences.edit().putString(KEY, encode(records)).commit()
            return false
        }

        // The stored time is when this call saw the notification, not messageTimestampMillis, and
        // only the newest 128 records are written.
        records.add(Record(fingerprint, nowMillis))
        preferences.edit().putString(KEY, encode(records.takeLast(MAX_RECORDS))).commit()
        return true
    }

    internal fun fingerprint(
        notificationKey: String,
        title: String,
        text: String,
        messageTimestampMillis: Long?
    ): String {
        if (messageTimestampMillis == null) return fingerprint(notificationKey, title, text)
        // NUL separators keep field boundaries, so title "ab" with text "c" hashes differently
        // from "a" with "bc".
        return sha256("$notificationKey\u0000$title\u0000$text\u0000$messageTimestampMillis")
    }

    internal fun fingerprint(notificationKey: String, title: String, text: String): String {
        return sha256("$notificationKey\u0000$title\u0000$text")
    }

    private fun read(preferences: SharedPreferences): List<Record> {
        return runCatching {
            val array = JSONArray(preferences.getString(KEY, "[]"))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val value = item.optString("fingerprint")
                    val timestamp = item.optLong("timestampMillis", Long.MIN_VALUE)
                    // Only 64 lowercase hex digits, the shape sha256 produces, together with a
                    // present timestamp, are accepted.
                    if (value.matches(Regex("[0-9a-f]{64}")) && timestamp != Long.MIN_VALUE) {
                        add(Record(value, timestamp))
                    }
                }
            }.takeLast(MAX_RECORDS)
        }.getOrElse { emptyList() }
    }

    private fun encode(records: List<Record>): String {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject()
                    .put("fingerprint", record.value)
                    .put("timestampMillis", record.timestampMillis)
            )
        }
        return array.toString()
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 in all.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private data class Record(val value: String, val timestampMillis: Long)
}
