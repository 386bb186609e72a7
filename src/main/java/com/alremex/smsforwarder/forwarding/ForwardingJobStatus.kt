/*
 * Lifecycle states of a forwarding job, persisted by their enum names.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingJobStatus {
    PENDING,
    PROCESSING,
    RELAYED,
    DELIVERED,
    FAILED
}
