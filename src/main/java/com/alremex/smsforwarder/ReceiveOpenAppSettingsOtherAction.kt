/*
 * Another function object that delegates to MainActivity's openAppPermissionSettings when invoked.
 */
package com.alremex.smsforwarder

internal class ReceiveOpenAppSettingsOtherAction(owner: MainActivity) : () -> Unit by owner::openAppPermissionSettings
