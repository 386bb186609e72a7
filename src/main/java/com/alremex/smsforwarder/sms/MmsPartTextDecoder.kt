package com.alremex.smsforwarder.sms

import java.nio.charset.CharacterCodingException

/**
 * Returns an empty string when inline text is blank and no raw bytes exist; decode errors
 * propagate.
 */
object MmsPartTextDecoder {
    // Prefers non-blank inline text, otherwise decodes the raw part bytes.
    @Throws(CharacterCodingException::class)
    fun decode(inlineText: String?, rawBytes: ByteArray?, charsetMibEnum: Int?): String =
        inlineText?.takeIf { it.isNotBlank() }
            ?: rawBytes?.let { MmsCharsetDecoder.decode(it, charsetMibEnum) }
            ?: ""
}
