/*
 * Holds one SMS forwarding job: target number, optional subscription, template, status, attempt
 * count, timestamps, part count and which part indexes were sent or failed. Construction throws
 * when an id or the phone number is blank, or when the attempt or part count is negative.
 */
package com.alremex.smsforwarder.forwarding

import java.util.UUID

data class SmsForwardingJob(
    val jobId: String = UUID.randomUUID().toString(),
    val historyMessageId: String,
    val phoneNumber: String,
    val subscriptionId: String? = null,
    val template: ForwardingTemplate = ForwardingTemplate(),
    val status: SmsForwardingJobStatus = SmsForwardingJobStatus.PENDING,
    val attemptCount: Int = 0,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val partCount: Int = 0,
    val sentPartIndexes: Set<Int> = emptySet(),
    val failedPartIndexes: Set<Int> = emptySet(),
    val lastError: String? = null
) {
    init {
        require(jobId.isNotBlank())
        require(historyMessageId.isNotBlank())
        require(phoneNumber.isNotBlank())
        require(attemptCount >= 0)
        require(partCount >= 0)
    }
}
