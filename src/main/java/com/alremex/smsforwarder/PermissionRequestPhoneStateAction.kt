/*
 * Function object that delegates to MainActivity's requestPhoneStatePermission on each invoke.
 */
package com.alremex.smsforwarder

internal class PermissionRequestPhoneStateAction(owner: MainActivity) : () -> Unit by owner::requestPhoneStatePermission
