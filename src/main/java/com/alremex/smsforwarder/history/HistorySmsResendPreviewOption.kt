/*
 * One resend choice, holding its radio label, source template, rendered preview text and optional
 * rule id.
 */
package com.alremex.smsforwarder.history

import com.alremex.smsforwarder.forwarding.ForwardingTemplate

data class HistorySmsResendPreviewOption(
  val ruleId: String?,
  val label: String,
  val template: ForwardingTemplate,
  val renderedText: String,
)
