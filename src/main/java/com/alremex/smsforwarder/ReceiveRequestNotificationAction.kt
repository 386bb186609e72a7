/*
 * Function object that delegates to MainActivity's requestNotificationPermission on each invoke.
 */
package com.alremex.smsforwarder

internal class ReceiveRequestNotificationAction(owner: MainActivity) : () -> Unit by owner::requestNotificationPermission
