/*
 * Turns MainActivity's onDriveAuthorization into a function object by delegating invoke to the
 * bound reference.
 */
package com.alremex.smsforwarder

import com.google.android.gms.auth.api.identity.AuthorizationResult

internal class MainActivityAuthorizeDriveCallback(owner: MainActivity) : (AuthorizationResult) -> Unit by owner::onDriveAuthorization
