package com.alremex.smsforwarder.sms

import java.util.UUID

/** Builds a deterministic local identity for the SMS content supplied by Android. */
object IncomingSmsIdentity {
    fun stableMessageId(
        sender: String,
        body: String,
        timestampMillis: Long,
    ): String {
        // NUL separators keep fields apart, so sender "a" with body "bc" differs from sender "ab"
        // with body "c". The same inputs always give the same name-based UUID.
        val source = "$sender\u0000$timestampMillis\u0000$body"
        return UUID.nameUUIDFromBytes(source.toByteArray(Charsets.UTF_8)).toString()
    }
}
