/*
 * Stores string pairs in a private preferences file, reading back only string values and writing
 * each batch of removals and upserts in one commit.
 */
package com.alremex.smsforwarder.pairing

import android.content.Context

class AndroidPairingStorage(context: Context) : PairingStorage {
    private val preferences = context.applicationContext.getSharedPreferences(
        "trusted_devices",
        Context.MODE_PRIVATE
    )

    override fun entries(): Map<String, String> {
        // Non-string values are skipped.
        return preferences.all.mapNotNull { (key, value) ->
            (value as? String)?.let { key to it }
        }.toMap()
    }

    override fun apply(
        upserts: Map<String, String>,
        removals: Set<String>
    ): Boolean {
        val editor = preferences.edit()
        // Removals are queued before upserts, so a key in both sets ends up stored.
        removals.forEach(editor::remove)
        upserts.forEach(editor::putString)
        // Writes synchronously and returns false if the write fails.
        return editor.commit()
    }
}
