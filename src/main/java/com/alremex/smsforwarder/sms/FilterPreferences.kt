/*
 * Maps the filter rule to and from four keys in the forwarding_settings preferences file. write
 * stores matchMode as its lowercase name, and both readers turn that back into ANY only for "any".
 * readIfConfigured reads the same keys from a caller-supplied preferences object, but returns null
 * until at least one key has been stored.
 */
package com.alremex.smsforwarder.sms

import android.content.Context
import android.content.SharedPreferences

import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.filter.FilterRule

/** Reads and writes the sender/keyword filter settings. */
object FilterPreferences {
    /**
     * Missing keys fall back to a disabled rule with empty sender and keyword text.
     */
    fun read(context: Context): FilterRule = context
        .getSharedPreferences("forwarding_settings", Context.MODE_PRIVATE)
        .let { prefs ->
            FilterRule(
                enabled = prefs.getBoolean("enabled", false),
                senderContains = prefs.getString("sender", "") ?: "",
                keywordContains = prefs.getString("keyword", "") ?: "",
                matchMode = if (prefs.getString("match_mode", "all") == "any") {
                    FilterMatchMode.ANY
                } else {
                    // Any stored value other than "any", including a missing or unrecognised one,
                    // yields ALL.
                    FilterMatchMode.ALL
                },
            )
        }

    /** Writes the rule synchronously. */
    fun write(context: Context, rule: FilterRule): Boolean = context
        .getSharedPreferences("forwarding_settings", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("enabled", rule.enabled)
        .putString("sender", rule.senderContains)
        .putString("keyword", rule.keywordContains)
        .putString("match_mode", rule.matchMode.name.lowercase())
        .commit()

    /** Returns a rule only after explicit configuration exists. */
    internal fun readIfConfigured(preferences: SharedPreferences): FilterRule? {
        // The presence of any single key counts, so a stored enabled=false on its own still yields
        // a rule rather than null.
        val hasConfiguration = preferences.contains("enabled") ||
            preferences.contains("sender") ||
            preferences.contains("keyword") ||
            preferences.contains("match_mode")
        if (!hasConfiguration) return null
        return FilterRule(
            enabled = preferences.getBoolean("enabled", false),
            senderContains = preferences.getString("sender", "") ?: "",
            keywordContains = preferences.getString("keyword", "") ?: "",
            matchMode = if (preferences.getString("match_mode", "all") == "any") {
                FilterMatchMode.ANY
            } else {
                FilterMatchMode.ALL
            },
        )
    }
}
