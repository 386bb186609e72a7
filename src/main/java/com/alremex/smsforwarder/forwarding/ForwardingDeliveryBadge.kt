/*
 * Overall push delivery states, each carrying the Korean text shown for it.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingDeliveryBadge(val label: String) {
    IN_PROGRESS("PUSH 전달 중"),
    DELIVERED("PUSH 전달 완료"),
    PARTIAL_FAILURE("PUSH 일부 실패"),
    FAILED("PUSH 전달 실패")
}
