/*
 * Persists the notification listener's connection state and the time of the last RCS notification
 * in private shared preferences. read returns them as a NotificationListenerState. The mark
 * methods write with apply, so saving to disk is queued and does not block.
 */
package com.alremex.smsforwarder.sms

import android.content.Context

object NotificationListenerStateStore {
    private const val PREFERENCES = "notification_listener_state"
    private const val CONNECTED = "connected"
    private const val HAS_CONNECTION_STATE = "has_connection_state"
    private const val LAST_RCS_RECEIVED = "last_rcs_received_at_millis"

    /**
     * lastRcsReceivedAtMillis is 0 when markRcsReceived was never called.
     */
    fun read(context: Context): NotificationListenerState {
        val preferences = preferences(context)
        return NotificationListenerState(
            connected = if (preferences.getBoolean(HAS_CONNECTION_STATE, false)) {
                preferences.getBoolean(CONNECTED, false)
            } else {
                null
            },
            lastRcsReceivedAtMillis = preferences.getLong(LAST_RCS_RECEIVED, 0L)
        )
    }

    fun markConnected(context: Context) {
        preferences(context)
            .edit()
            .putBoolean(HAS_CONNECTION_STATE, true)
            .putBoolean(CONNECTED, true)
            .apply()
    }

    fun markDisconnected(context: Context) {
        preferences(context)
            .edit()
            .putBoolean(HAS_CONNECTION_STATE, true)
            .putBoolean(CONNECTED, false)
            .apply()
    }

    /**
     * Only one time is kept, so an earlier atMillis still overwrites a later one.
     */
    fun markRcsReceived(context: Context, atMillis: Long = System.currentTimeMillis()) {
        preferences(context).edit().putLong(LAST_RCS_RECEIVED, atMillis).apply()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
