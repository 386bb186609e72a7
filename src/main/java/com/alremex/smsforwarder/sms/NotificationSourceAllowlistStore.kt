/*
 * Keeps a JSON array of allowed notification source packages and a feature flag that defaults to
 * enabled, both in one private preferences file.
 */
package com.alremex.smsforwarder.sms

import android.content.Context

import org.json.JSONArray

object NotificationSourceAllowlistStore {
    private const val FEATURE_KEY = "feature_enabled"
    private const val KEY = "packages"
    private const val MAX_APPS = 32
    private const val PREFERENCES = "notification_source_allowlist"

    fun allowedPackages(context: Context): Set<String> =
        runCatching {
            // Blank entries are dropped, and unreadable stored JSON yields an empty set instead of
            // an error.
            JSONArray(context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, "[]"))
                .let { array -> List(array.length()) { array.optString(it) }.filter(String::isNotBlank).toSet() }
        }.getOrDefault(emptySet())

    fun isAllowed(context: Context, packageName: String): Boolean =
        packageName in allowedPackages(context)

    fun isFeatureEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(FEATURE_KEY, true)

    /**
     * Returns commit's result, so callers learn whether the write succeeded.
     */
    fun setFeatureEnabled(context: Context, enabled: Boolean): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(FEATURE_KEY, enabled)
            .commit()

    fun replace(context: Context, packages: Set<String>): Boolean {
        // Throws IllegalArgumentException for more than 32 packages, or for any name that is
        // empty, longer than 255 chars, or contains whitespace. Sorting keeps the stored order
        // stable.
        require(packages.size <= MAX_APPS && packages.all { it.length in 1..255 && it.none(Char::isWhitespace) })
        return context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, JSONArray(packages.sorted()).toString())
            .commit()
    }
}
