/*
 * Pairs each delivery stage's relay string with a Korean display label.
 */
package com.alremex.smsforwarder.relay

enum class DeliveryStatus(val relayValue: String, val displayLabel: String) {
    PENDING("PENDING", "전달 준비 중"),
    RELAYED("RELAYED", "전달됨 · 상대 확인 대기"),
    DELIVERED("DELIVERED", "수신 완료");

    companion object {
        /**
         * Unknown or differently cased strings yield null.
         */
        fun fromRelay(value: String): DeliveryStatus? = entries.firstOrNull { it.relayValue == value }
    }
}
