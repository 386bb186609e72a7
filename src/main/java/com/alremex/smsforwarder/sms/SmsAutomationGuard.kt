/*
 * Decides whether an automated SMS forward may go out, keeping a rolling log of recent sends and a
 * pause deadline in private preferences. inspect checks reciprocity first, then the pause
 * deadline, then the per-minute rate and repeat counts. It appends a record only when it returns
 * ALLOW. isPaused reads the same deadline, and resume clears both the deadline and the log.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import android.content.SharedPreferences

import com.alremex.smsforwarder.forwarding.ForwardingPhoneNumber

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * SMS automation safeguard.
 *
 * It stores only a SHA-256 fingerprint of the message body. The raw body is never persisted
 * by this guard. Twenty total sends per minute trigger a 10-minute global pause, three matching
 * rule/body/destination sends per minute are reported as repeats, and messages are never
 * forwarded back to the number that sent them.
 */
internal object SmsAutomationGuard {
    private const val PREFERENCES = "sms_automation_guard"
    private const val RECORDS = "records"
    private const val PAUSED_UNTIL = "pausedUntil"
    private const val WINDOW_MILLIS = 60_000L
    private const val RETENTION_MILLIS = 10 * 60_000L
    private const val REPEAT_LIMIT = 3
    private const val RATE_LIMIT = 20

    fun inspect(
        context: Context,
        sender: String,
        destination: String,
        ruleId: String,
        messageBody: String,
        nowMillis: Long = System.currentTimeMillis()
    ): SmsAutomationDecision {
        // Checked before any storage is touched, so reciprocal attempts are neither logged nor
        // counted.
        if (isReciprocal(sender, destination)) return SmsAutomationDecision.RECIPROCAL

        val destinationNumber = ForwardingPhoneNumber.normalize(destination)
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A paused attempt is not logged, so it does not extend the pause or add to the counts.
        if (preferences.getLong(PAUSED_UNTIL, 0L) > nowMillis) return SmsAutomationDecision.PAUSED

        val fingerprint = fingerprint(messageBody)
        // Records older than ten minutes are dropped, and the per-minute counts below use only the
        // last 60 seconds.
        val records = read(preferences).filter { nowMillis - it.at < RETENTION_MILLIS }
        // With 20 logged sends in the last minute, this 21st attempt sets the pause to now plus
        // ten minutes and saves the pruned log without adding itself.
        if (records.count { it.at >= nowMillis - WINDOW_MILLIS } >= RATE_LIMIT) {
            preferences.edit()
                .putLong(PAUSED_UNTIL, nowMillis + RETENTION_MILLIS)
                .putString(RECORDS, JSONArray(records.map(::toJson)).toString())
                .commit()
            return SmsAutomationDecision.PAUSED
        }
        // A match needs the same normalized destination, rule and body hash inside the window.
        // With three such records, the fourth attempt is a REPEAT and is not logged.
        val repeated = records.count {
            it.at >= nowMillis - WINDOW_MILLIS &&
                it.destination == destinationNumber &&
                it.ruleId == ruleId &&
                it.fingerprint == fingerprint
        }
        if (repeated >= REPEAT_LIMIT) return SmsAutomationDecision.REPEAT

        // Destinations that fail to normalize are logged as "invalid" and still count toward the
        // rate. takeLast(40) caps the stored log at the 40 newest records.
        val updated = (records + Record(nowMillis, destinationNumber ?: "invalid", ruleId, fingerprint)).takeLast(40)
        preferences.edit().putString(RECORDS, JSONArray(updated.map(::toJson)).toString()).commit()
        return SmsAutomationDecision.ALLOW
    }

    fun isPaused(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getLong(PAUSED_UNTIL, 0L) > nowMillis

    fun resume(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit().remove(PAUSED_UNTIL).remove(RECORDS).commit()

    fun isReciprocal(sender: String, destination: String): Boolean {
        // A sender that does not normalize is never treated as reciprocal.
        val senderNumber = ForwardingPhoneNumber.normalize(sender) ?: return false
        return senderNumber == ForwardingPhoneNumber.normalize(destination)
    }

    /**
     * Hex-encoded SHA-256 of the UTF-8 body, 64 lowercase characters.
     */
    private fun fingerprint(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    private data class Record(val at: Long, val destination: String, val ruleId: String, val fingerprint: String)

    private fun toJson(record: Record): JSONObject =
        JSONObject()
            .put("at", record.at)
            .put("destination", record.destination)
            .put("ruleId", record.ruleId)
            .put("fingerprint", record.fingerprint)

    /**
     * Non-object entries are skipped, and missing fields fall back to optLong/optString defaults.
     * Unparsable JSON gives an empty log.
     */
    private fun read(preferences: SharedPreferences): List<Record> = runCatching {
        val array = JSONArray(preferences.getString(RECORDS, "[]"))
        List(array.length()) { index ->
            val value = array.optJSONObject(index) ?: return@List null
            Record(value.optLong("at"), value.optString("destination"), value.optString("ruleId"), value.optString("fingerprint"))
        }.filterNotNull()
    }.getOrDefault(emptyList())
}
