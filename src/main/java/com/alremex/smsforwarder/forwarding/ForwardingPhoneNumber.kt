/*
 * Turns typed phone text into one canonical digit string, returning null when the text isn't
 * phone-shaped or holds fewer than three digits.
 */
package com.alremex.smsforwarder.forwarding


object ForwardingPhoneNumber {
    private val phoneLikePattern = Regex("""^\+?[0-9][0-9\s().-]*$""")

    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (!trimmed.matches(phoneLikePattern)) return null

        val digits = buildString {
            trimmed.forEach { ch ->
                if (ch.isDigit()) append(ch)
            }
        }
        if (digits.length < 3) return null

        // A leading 00 is dropped, so 0082 10... reaches the same branch as +82 10....
        val withoutInternationalPrefix = if (digits.startsWith("00")) {
            digits.removePrefix("00")
        } else {
            digits
        }

        return when {
            // Country code 82 followed by a 10 mobile prefix becomes the domestic "010..." form
            withoutInternationalPrefix.startsWith("82") && withoutInternationalPrefix.removePrefix("82").startsWith("10") ->
                "0${withoutInternationalPrefix.removePrefix("82")}"

            // Plus input keeps its plus, e.g. "+1 (555) 010" gives "+1555010"; other 82 numbers
            // fall through to bare digits.
            trimmed.startsWith("+") && !withoutInternationalPrefix.startsWith("82") ->
                "+$withoutInternationalPrefix"

            else -> withoutInternationalPrefix
        }
    }
}
