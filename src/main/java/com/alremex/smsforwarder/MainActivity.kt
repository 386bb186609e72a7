package com.alremex.smsforwarder

import android.app.Activity
import com.google.android.gms.auth.api.identity.AuthorizationResult

// SKELETON: replaced by the real screen (issue 9).
class MainActivity : Activity() {
    fun onDriveAuthorization(result: AuthorizationResult) = Unit
    fun renderFilteredHistory() = Unit
    fun openAppPermissionSettings() = Unit
    fun requestNotificationPermission() = Unit
    fun requestPhoneStatePermission() = Unit
    fun requestSendSmsPermission() = Unit
    fun requestSmsPermission() = Unit
    fun openNotificationListenerSettings() = Unit
}
