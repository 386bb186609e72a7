package com.alremex.smsforwarder.sms

/** A received SMS. */
data class IncomingSms(
    val sender: String,
    val body: String,
    val timestampMillis: Long,
)
