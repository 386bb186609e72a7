/*
 * Function object that delegates to MainActivity's requestSmsPermission on each invoke.
 */
package com.alremex.smsforwarder

internal class ReceiveRequestSmsAction(owner: MainActivity) : () -> Unit by owner::requestSmsPermission
