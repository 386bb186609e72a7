/*
 * Persists a pairing state per recipient device ID under the key "paired:" plus the ID. Every
 * write commits synchronously and throws IllegalStateException through check if the commit fails.
 * A missing entry reads as NEEDS_PAIRING.
 */
package com.alremex.smsforwarder.relay

import android.content.Context

class RelayPairingStateStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "relay_pairing_state",
        Context.MODE_PRIVATE
    )

    fun state(recipientDeviceId: String): RelayPairingState {
        val stored = preferences.getString(KEY_PREFIX + recipientDeviceId, null)
        // A stored name that no longer matches an enum constant also falls back to NEEDS_PAIRING.
        return stored?.let { value ->
            runCatching { RelayPairingState.valueOf(value) }.getOrNull()
        } ?: RelayPairingState.NEEDS_PAIRING
    }

    fun isPaired(recipientDeviceId: String): Boolean =
        state(recipientDeviceId) == RelayPairingState.PAIRED

    fun markPaired(recipientDeviceId: String) {
        check(preferences.edit().putString(KEY_PREFIX + recipientDeviceId, RelayPairingState.PAIRED.name).commit())
    }

    fun markFailed(recipientDeviceId: String) {
        check(preferences.edit().putString(KEY_PREFIX + recipientDeviceId, RelayPairingState.FAILED.name).commit())
    }

    /**
     * All three flags must be true; any false removes the entry, so state then reads NEEDS_PAIRING
     * rather than FAILED.
     */
    fun recordStatus(recipientDeviceId: String, status: RelayPairingStatus) {
        if (status.peerRegistered && status.outboundPaired && status.inboundPaired) {
            markPaired(recipientDeviceId)
        } else {
            clearPaired(recipientDeviceId)
        }
    }

    fun clearPaired(recipientDeviceId: String) {
        check(preferences.edit().remove(KEY_PREFIX + recipientDeviceId).commit())
    }

    /**
     * Only keys with the prefix are removed, all in one commit, so other keys in this preferences
     * file survive.
     */
    fun clearAll() {
        val editor = preferences.edit()
        preferences.all.keys
            .filter { it.startsWith(KEY_PREFIX) }
            .forEach(editor::remove)
        check(editor.commit())
    }

    private companion object {
        const val KEY_PREFIX = "paired:"
    }
}
