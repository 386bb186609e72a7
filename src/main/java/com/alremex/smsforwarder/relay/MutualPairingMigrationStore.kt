/*
 * Persists a per-device mutual-pairing migration state in private preferences under a versioned
 * key.
 */
package com.alremex.smsforwarder.relay

import android.content.Context

class MutualPairingMigrationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("mutual_pairing_migration", Context.MODE_PRIVATE)

    fun state(deviceId: String): String? = preferences.getString("v1:$deviceId", null)

    fun mark(deviceId: String, state: String) {
        require(state in setOf("COMPLETE", "NEEDS_MUTUAL_PAIRING"))
        // commit writes synchronously, so a failed write throws instead of being ignored.
        check(preferences.edit().putString("v1:$deviceId", state).commit())
    }
}
