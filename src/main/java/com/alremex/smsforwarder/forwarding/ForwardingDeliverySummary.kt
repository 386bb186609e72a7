/*
 * Reduces the statuses of a message's forwarding jobs and manual resends to one delivery badge,
 * then turns that badge into display text that depends on whether push, SMS or both kinds of
 * destination were used.
 */
package com.alremex.smsforwarder.forwarding

object ForwardingDeliverySummary {
    fun badge(jobs: List<ForwardingJob>, manualResendStatuses: List<String> = emptyList()): ForwardingDeliveryBadge? {
        val statuses = jobs.map { it.status } + manualResendStatuses.mapNotNull {
            // Manual resend statuses arrive as strings; any that do not name a ForwardingJobStatus
            // are dropped instead of throwing.
            runCatching { ForwardingJobStatus.valueOf(it) }.getOrNull()
        }
        if (statuses.isEmpty()) return null
        // Order matters: all DELIVERED wins, then any unfinished job means in progress, so
        // [FAILED, PENDING] gives IN_PROGRESS rather than PARTIAL_FAILURE; anything matching no
        // branch also reads as in progress.
        return when {
            statuses.all { it == ForwardingJobStatus.DELIVERED } -> ForwardingDeliveryBadge.DELIVERED
            statuses.any { it == ForwardingJobStatus.PENDING || it == ForwardingJobStatus.PROCESSING || it == ForwardingJobStatus.RELAYED } -> ForwardingDeliveryBadge.IN_PROGRESS
            statuses.all { it == ForwardingJobStatus.FAILED } -> ForwardingDeliveryBadge.FAILED
            statuses.any { it == ForwardingJobStatus.FAILED } -> ForwardingDeliveryBadge.PARTIAL_FAILURE
            else -> ForwardingDeliveryBadge.IN_PROGRESS
        }
    }

    fun label(
        badge: ForwardingDeliveryBadge,
        hasPush: Boolean,
        hasSms: Boolean,
        smsResultUnknown: Boolean = false
    ): String = when {
        // An SMS-only delivery with an unknown result overrides the badge, while push-only or no
        // destination falls through to the badge's own label.
        hasSms && !hasPush && smsResultUnknown -> "SMS 발송 결과 확인 필요"
        hasSms && !hasPush -> when (badge) {
            ForwardingDeliveryBadge.IN_PROGRESS -> "SMS 자동발송 중"
            ForwardingDeliveryBadge.DELIVERED -> "SMS 발송 접수"
            ForwardingDeliveryBadge.PARTIAL_FAILURE -> "SMS 일부 실패"
            ForwardingDeliveryBadge.FAILED -> "SMS 발송 실패"
        }
        hasPush && hasSms -> when (badge) {
            ForwardingDeliveryBadge.IN_PROGRESS -> "전달 중"
            ForwardingDeliveryBadge.DELIVERED -> "전달 완료"
            ForwardingDeliveryBadge.PARTIAL_FAILURE -> "일부 실패"
            ForwardingDeliveryBadge.FAILED -> "전달 실패"
        }
        else -> badge.label
    }
}
