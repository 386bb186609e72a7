/*
 * Describes one MMS part; every field is nullable and may be absent.
 */
package com.alremex.smsforwarder.sms

data class MmsPartMetadata(
    val providerPartId: Long?,
    val mimeType: String?,
    val name: String?,
    val filename: String?,
    val sequence: Int?,
)
