/*
 * Prefixes a forwarded SMS body with a sender line made from a fixed label, but leaves the body as
 * it is when the sender is blank or the line is already there, so formatting twice adds nothing.
 */
package com.alremex.smsforwarder.sms

object SmsForwardingFormatter {
    fun format(sender: String, body: String): String {
        if (sender.isBlank()) {
            return body
        }
        val senderLine = FORWARD_SENDER_LABEL + sender
        if (
            body == senderLine ||
            body.startsWith("$senderLine\n") ||
            body.startsWith("$senderLine\r\n")
        ) {
            return body
        }
        return "$senderLine\n$body"
    }

    private const val FORWARD_SENDER_LABEL = "발신자: "
}
