/*
 * Holds one MMS from the provider; only the id, sender, subject, body and time have no defaults.
 */
package com.alremex.smsforwarder.sms

data class MmsProviderMessage(
    val providerId: Long,
    val sender: String,
    val subject: String?,
    val body: String,
    val timestampMillis: Long,
    val textPartCount: Int = 0,
    val partMetadata: List<MmsPartMetadata> = emptyList(),
    val readState: MmsProviderReadState = MmsProviderReadState.COMPLETE,
    val errorCodes: Set<String> = emptySet(),
) {
    /**
     * Subject "Hi" and body "yo" give "Hi\nyo"; a blank one is dropped, and two blanks give "".
     */
    val searchableContent: String =
        listOfNotNull(subject?.takeIf(String::isNotBlank), body.takeIf(String::isNotBlank))
            .joinToString("\n")
}
