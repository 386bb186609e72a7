/*
 * Function object that delegates to MainActivity's openNotificationListenerSettings on each
 * invoke.
 */
package com.alremex.smsforwarder

internal class ReceiveOpenNotificationListenerSettingsAction(owner: MainActivity) : () -> Unit by owner::openNotificationListenerSettings
