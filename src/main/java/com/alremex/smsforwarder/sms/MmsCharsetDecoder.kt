/*
 * Decodes MMS part bytes into text with a charset picked by its IANA MIBenum number, and reports
 * the charset name for such a number. Both public functions go through one private lookup, so they
 * agree on every mapping, and an unmapped number makes either one throw IllegalArgumentException.
 * Decoding is strict: malformed or unmappable bytes raise CharacterCodingException instead of
 * being replaced.
 */
package com.alremex.smsforwarder.sms

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object MmsCharsetDecoder {
    /**
     * Example: bytes C3 A9 with id 106 give "é", while a lone C3 throws rather than yielding a
     * replacement character.
     */
    @Throws(CharacterCodingException::class)
    fun decode(bytes: ByteArray, mibEnum: Int?): String =
        charsetFor(mibEnum)
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()

    /**
     * Returns the Java canonical name, e.g. "UTF-8" for null or 0.
     */
    fun charsetName(mibEnum: Int?): String = charsetFor(mibEnum).name()

    // Maps an IANA MIBenum charset id to a Charset; a missing or "any" id falls back to UTF-8.
    private fun charsetFor(mibEnum: Int?): Charset = when (mibEnum) {
        null, ANY_CHARSET, UTF_8 -> Charsets.UTF_8
        US_ASCII -> Charsets.US_ASCII
        ISO_8859_1 -> Charsets.ISO_8859_1
        ISO_8859_2 -> Charset.forName("ISO-8859-2")
        // Id 1000 is read as big-endian UTF-16, with no byte-order mark detection.
        UCS2 -> Charset.forName("UTF-16BE")
        UTF_16 -> Charsets.UTF_16
        SHIFT_JIS -> Charset.forName("Shift_JIS")
        EUC_KR, KS_C_5601_1987 -> Charset.forName("EUC-KR")
        ISO_2022_KR -> Charset.forName("ISO-2022-KR")
        ISO_2022_JP -> Charset.forName("ISO-2022-JP")
        ISO_2022_JP_2 -> Charset.forName("ISO-2022-JP-2")
        GBK -> Charset.forName("GBK")
        GB18030 -> Charset.forName("GB18030")
        GB2312 -> Charset.forName("GB2312")
        BIG5 -> Charset.forName("Big5")
        else -> throw IllegalArgumentException("unsupported MMS charset")
    }

    private const val ANY_CHARSET = 0
    private const val US_ASCII = 3
    private const val ISO_8859_1 = 4
    private const val ISO_8859_2 = 5
    private const val SHIFT_JIS = 17
    private const val ISO_2022_KR = 37
    private const val EUC_KR = 38
    private const val KS_C_5601_1987 = 36
    private const val ISO_2022_JP = 39
    private const val ISO_2022_JP_2 = 40
    private const val GBK = 113
    private const val GB18030 = 114
    private const val GB2312 = 2025
    private const val BIG5 = 2026
    private const val UTF_8 = 106
    private const val UCS2 = 1000
    private const val UTF_16 = 1015
}
