/*
 * Outcome of a resend, holding the job identifier and recipient phone number.
 */
package com.alremex.smsforwarder.history

data class HistorySmsResendResult(
  val jobId: String,
  val phoneNumber: String,
)
