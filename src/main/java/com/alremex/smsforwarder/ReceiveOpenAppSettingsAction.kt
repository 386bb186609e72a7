/*
 * Function object that delegates to MainActivity's openAppPermissionSettings on each invoke.
 */
package com.alremex.smsforwarder

internal class ReceiveOpenAppSettingsAction(owner: MainActivity) : () -> Unit by owner::openAppPermissionSettings
