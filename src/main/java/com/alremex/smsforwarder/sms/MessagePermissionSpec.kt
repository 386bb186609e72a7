/*
 * Describes one permission: display label, permission name, whether the app can request it, and an
 * optional unavailability reason.
 */
package com.alremex.smsforwarder.sms

data class MessagePermissionSpec(
  val label: String,
  val permission: String,
  val appRequestable: Boolean,
  val unavailableReason: String? = null,
)
