package com.alremex.smsforwarder.sms

/** One SMS line the user can pick: DEFAULT or a subscription id, with its label. */
data class SmsSubscriptionOption(
    val key: String,
    val label: String,
)
