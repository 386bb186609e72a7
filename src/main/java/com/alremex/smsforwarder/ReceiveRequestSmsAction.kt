package com.alremex.smsforwarder

/**
 * Receive-side action that calls MainActivity.requestSmsPermission each time it runs.
 */
private class ReceiveRequestSmsAction(owner: MainActivity) : () -> Unit by owner::requestSmsPermission
