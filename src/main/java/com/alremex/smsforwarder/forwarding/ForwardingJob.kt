/*
 * Holds one forwarding job: which history message goes to which recipient device, its template,
 * status, retry timing and optional envelope metadata. The init block checks every instance, so
 * copy() with bad values throws too.
 */
package com.alremex.smsforwarder.forwarding

import java.util.UUID

data class ForwardingJob(
    val jobId: String = UUID.randomUUID().toString(),
    val historyMessageId: String,
    val recipientDeviceId: String,
    val template: ForwardingTemplate = ForwardingTemplate(),
    val status: ForwardingJobStatus = ForwardingJobStatus.PENDING,
    val attemptCount: Int = 0,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val nextAttemptAtMillis: Long,
    val lastError: String? = null,
    val envelopeMessageId: String? = null,
    val envelopeProtocolVersion: Int = 1,
    val envelopeCreatedAtMillis: Long? = null,
) {
    init {
        // jobId defaults to a random UUID string, so this only fails for an explicitly passed
        // blank id.
        require(jobId.isNotBlank()) { "jobId is required" }
        require(historyMessageId.isNotBlank()) { "historyMessageId is required" }
        require(recipientDeviceId.isNotBlank()) { "recipientDeviceId is required" }
        require(attemptCount >= 0) { "attemptCount must not be negative" }
        // Only versions 1 and 2 pass; anything else throws IllegalArgumentException.
        require(envelopeProtocolVersion == 1 || envelopeProtocolVersion == 2) { "unsupported envelope protocol" }
        // Null skips the check, and zero is allowed.
        envelopeCreatedAtMillis?.let { require(it >= 0L) { "envelope timestamp must not be negative" } }
    }
}
