/*
 * Lists the states a forwarding job's status field can take.
 */
package com.alremex.smsforwarder.forwarding

enum class SmsForwardingJobStatus {
    PENDING,
    SENDING,
    SENT,
    FAILED,
    UNKNOWN
}
