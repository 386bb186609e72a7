/*
 * Derives a sender from notification fields. The address comes from a tel: person URI or from a
 * phone-like title. The display name comes from a name or title that is not phone-like.
 */
package com.alremex.smsforwarder.sms

internal object NotificationSenderResolver {
    fun resolve(
        senderText: String?,
        personName: String?,
        personUri: String?,
        fallbackSender: String,
        conversationTitlePresent: Boolean
    ): NotificationSenderInfo {
        val title = senderText.orEmpty().trim().ifBlank { null }
        val address = phoneFromUri(personUri) ?: title?.let(::phoneValue)
        // The fallback sender is used only when no address was found, no conversation title is
        // present, and the fallback itself is not phone-like.
        val name = personName?.trim()?.ifBlank { null }
            ?: title?.takeUnless { phoneValue(it) != null }
            ?: fallbackSender.trim()
                .takeIf { address == null && it.isNotBlank() && !conversationTitlePresent && phoneValue(it) == null }
        return NotificationSenderInfo(
            value = address ?: name.orEmpty(),
            address = address,
            displayName = name
        )
    }

    private fun phoneFromUri(value: String?): String? =
        if (value?.startsWith("tel:", true) == true) {
            phoneValue(value.substringAfter(':'))
        } else {
            null
        }

    private fun phoneValue(value: String): String? {
        val trimmed = value.trim()
        // Accepts only digits and + - ( ) . space, with at least 7 digits: "+1 (555) 123-4567" has
        // 11 and passes, "555-1234" has 7 and passes, "12345" fails.
        if (trimmed.isBlank() || trimmed.any { it.isDigit().not() && it !in "+-(). " }) {
            return null
        }
        val digits = trimmed.count { it.isDigit() }
        return trimmed.takeIf { digits >= 7 }
    }
}
