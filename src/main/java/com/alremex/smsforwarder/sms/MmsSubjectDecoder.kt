/*
 * Turns MIME encoded words of the form =?charset?B-or-Q?payload?= inside a subject into plain text
 * and leaves the text around them as it is. decode finds each word with one regex and passes its
 * three groups to decodeWord. decodeWord gets the bytes through Base64 or decodeQuotedPrintable,
 * then decodes them strictly in the named charset. Any word whose decoding throws is kept exactly
 * as written.
 */
package com.alremex.smsforwarder.sms

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.Locale

object MmsSubjectDecoder {
    /**
     * The groups are the charset, the encoding letter and the payload; the payload cannot contain
     * '?', so a word ends at the first '?='.
     */
    private val encodedWord = Regex("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?]*)\\?=")

    fun decode(value: String?): String? {
        // Null input, blank input and input without any encoded word are returned unchanged.
        if (value.isNullOrBlank() || !encodedWord.containsMatchIn(value)) return value

        val decoded = StringBuilder()
        var cursor = 0
        encodedWord.findAll(value).forEach { match ->
            decoded.append(value.substring(cursor, match.range.first))
            // An unknown charset, bad Base64, bad hex digits or malformed bytes all throw, and
            // runCatching then keeps the raw word.
            decoded.append(runCatching { decodeWord(match.groupValues[1], match.groupValues[2], match.groupValues[3]) }.getOrNull() ?: match.value)
            cursor = match.range.last + 1
        }
        decoded.append(value.substring(cursor))
        return decoded.toString()
    }

    private fun decodeWord(charsetName: String, encoding: String, payload: String): String {
        val bytes = when (encoding.lowercase(Locale.ROOT)) {
            "b" -> Base64.getDecoder().decode(payload)
            "q" -> decodeQuotedPrintable(payload)
            else -> error("unsupported encoding")
        }
        return Charset.forName(charsetName).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }

    private fun decodeQuotedPrintable(value: String): ByteArray {
        // Each input character gives at most one byte, so the input length bounds the output and
        // copyOf trims it; for caf=C3=A9 the bytes are 63 61 66 C3 A9, which UTF-8 reads as café.
        val output = ByteArray(value.length)
        var outputIndex = 0
        var index = 0
        while (index < value.length) {
            when (val character = value[index]) {
                '_' -> output[outputIndex++] = ' '.code.toByte()
                '=' -> {
                    // A trailing '=' without two hex digits is kept literally
                    if (index + 2 < value.length) {
                        output[outputIndex++] = value.substring(index + 1, index + 3).toInt(16).toByte()
                        index += 2
                    } else {
                        output[outputIndex++] = character.code.toByte()
                    }
                }
                else -> output[outputIndex++] = character.code.toByte()
            }
            index++
        }
        return output.copyOf(outputIndex)
    }
}
