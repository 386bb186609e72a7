package com.alremex.smsforwarder

/**
 * Calls the same MainActivity.openAppPermissionSettings as ReceiveOpenAppSettingsAction does.
 */
private class ReceiveOpenAppSettingsOtherAction(owner: MainActivity) : () -> Unit by owner::openAppPermissionSettings
