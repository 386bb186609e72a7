/*
 * Function object that delegates to MainActivity's requestSendSmsPermission on each invoke.
 */
package com.alremex.smsforwarder

internal class PermissionRequestSendSmsAction(owner: MainActivity) : () -> Unit by owner::requestSendSmsPermission
