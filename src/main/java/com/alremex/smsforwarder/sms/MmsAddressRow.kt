/*
 * Pairs a nullable MMS address string with its nullable type string.
 */
package com.alremex.smsforwarder.sms

data class MmsAddressRow(
  val address: String?,
  val type: String?,
)
