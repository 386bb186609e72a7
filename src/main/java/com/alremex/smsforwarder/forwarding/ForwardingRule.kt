/*
 * Describes one SMS forwarding rule: which message types and sources it covers, its sender and
 * keyword conditions, where messages go and how they are formatted. validate() checks every field
 * with require, so the first failed check throws IllegalArgumentException with a short message. On
 * success it returns a trimmed, normalized copy whose destinations and recipientDeviceIds agree.
 * withSourceDerivedMessageTypes() and messageTypesForSources keep messageTypes in line with the
 * selected sources.
 */
package com.alremex.smsforwarder.forwarding

import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.sms.MessageSource
import java.util.UUID

data class ForwardingRule(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val enabled: Boolean = false,
    val order: Int = 0,
    val messageTypes: List<ForwardingMessageType> = listOf(ForwardingMessageType.SMS),
    val senders: List<String> = emptyList(),
    val senderMatch: FilterMatchMode = FilterMatchMode.ANY,
    val keywords: List<String> = emptyList(),
    val keywordMatch: FilterMatchMode = FilterMatchMode.ANY,
    val recipientDeviceIds: List<String> = emptyList(),
    val conditionMode: ForwardingConditionMode = ForwardingConditionMode.ALL,
    val keywordGroups: List<List<String>> = emptyList(),
    val destinations: List<ForwardingDestination> = emptyList(),
    val sources: List<MessageSource> = emptyList(),
    val template: ForwardingTemplate = ForwardingTemplate(),
) {
    /**
     * With no sources the stored messageTypes stay as they are; otherwise they are replaced
     * entirely by the types the sources imply.
     */
    fun withSourceDerivedMessageTypes(): ForwardingRule {
        if (sources.isEmpty()) return this
        return copy(messageTypes = messageTypesForSources(sources))
    }

    fun validate(): ForwardingRule {
        require(isCanonicalUuid(id)) { "invalid rule id" }
        // Blankness is tested on the trimmed name, but the length limit is tested on the untrimmed
        // one, so surrounding spaces count toward the 128 characters.
        require(name.trim().isNotEmpty() && name.length <= MAX_NAME_LENGTH) { "invalid rule name" }
        require(order >= 0) { "invalid rule order" }
        require(messageTypes.isNotEmpty() && messageTypes.distinct().size == messageTypes.size) {
            "invalid message types"
        }
        require(sources.distinct().size == sources.size) { "duplicate message sources" }
        require(senders.size <= MAX_LIST_SIZE && keywords.size <= MAX_LIST_SIZE) {
            "too many conditions"
        }
        senders.forEach {
            require(it.isNotBlank() && it.length <= MAX_VALUE_LENGTH) { "invalid sender" }
        }
        keywords.forEach {
            require(it.isNotBlank() && it.length <= MAX_VALUE_LENGTH) { "invalid keyword" }
        }
        // Each group must be non-empty and within the size and value limits; an empty list of
        // groups passes.
        require(keywordGroups.size <= MAX_LIST_SIZE && keywordGroups.all { group ->
            group.isNotEmpty() &&
                group.size <= MAX_LIST_SIZE &&
                group.all { it.isNotBlank() && it.length <= MAX_VALUE_LENGTH }
        }) { "invalid keyword groups" }
        require(
            recipientDeviceIds.size <= MAX_LIST_SIZE &&
                recipientDeviceIds.distinct().size == recipientDeviceIds.size
        ) { "invalid recipients" }
        recipientDeviceIds.forEach { require(isCanonicalUuid(it)) { "invalid recipient device id" } }
        // Rules without explicit destinations fall back to their push recipient device ids.
        val legacyDestinations =
            recipientDeviceIds.map { ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, it) }
        val configuredDestinations = destinations.ifEmpty { legacyDestinations }
        require(configuredDestinations.size <= MAX_LIST_SIZE) { "too many destinations" }
        // Push values are trimmed before the UUID check, while SMS values are rewritten by
        // ForwardingPhoneNumber.normalize, which rejects the destination by returning null.
        val normalizedDestinations = configuredDestinations.map { destination ->
            when (destination.type) {
                ForwardingDestinationType.PUSH_DEVICE -> {
                    val deviceId = destination.value.trim()
                    require(isCanonicalUuid(deviceId)) { "invalid push destination" }
                    require(destination.subscriptionId == null) {
                        "push destination cannot select a subscription"
                    }
                    ForwardingDestination(ForwardingDestinationType.PUSH_DEVICE, deviceId)
                }
                ForwardingDestinationType.SMS_PHONE -> {
                    val phone = ForwardingPhoneNumber.normalize(destination.value)
                        ?: throw IllegalArgumentException("invalid sms destination")
                    val subscriptionId = destination.subscriptionId
                    // Accepted subscriptions are null, the literal "DEFAULT", or any string that
                    // parses as an Int, such as "2" or "-1".
                    require(
                        subscriptionId == null ||
                            subscriptionId == "DEFAULT" ||
                            subscriptionId.toIntOrNull() != null
                    ) { "invalid sms subscription" }
                    ForwardingDestination(ForwardingDestinationType.SMS_PHONE, phone, subscriptionId)
                }
            }
        }
        // Identity ignores subscriptionId, so the same phone number listed for two subscriptions
        // counts as a duplicate.
        val destinationIdentity = normalizedDestinations.map { it.type to it.value }
        require(destinationIdentity.distinct().size == destinationIdentity.size) {
            "duplicate destinations"
        }
        // recipientDeviceIds are rebuilt from push destinations. For example, one SMS destination
        // plus one push destination yields recipientDeviceIds holding just that push id.
        val compatiblePushRecipients =
            normalizedDestinations
                .filter { it.type == ForwardingDestinationType.PUSH_DEVICE }
                .map { it.value }
        return copy(
            name = name.trim(),
            senders = senders.map { it.trim() },
            keywords = keywords.map { it.trim() },
            recipientDeviceIds = compatiblePushRecipients,
            keywordGroups = keywordGroups.map { group -> group.map { it.trim() }.distinct() },
            destinations = normalizedDestinations,
            sources = sources.distinct(),
            template = template.copy(),
        )
    }

    companion object {
        const val MAX_NAME_LENGTH = 128
        const val MAX_LIST_SIZE = 32
        const val MAX_VALUE_LENGTH = 256
        /**
         * Output order is always SMS, MMS, RCS, whatever the input order. For example,
         * [APP_NOTIFICATION, SMS] gives [SMS, RCS], and no sources give an empty list.
         */
        fun messageTypesForSources(sources: Iterable<MessageSource>): List<ForwardingMessageType> =
            buildList {
                if (sources.any { it == MessageSource.SMS }) add(ForwardingMessageType.SMS)
                if (sources.any { it == MessageSource.MMS }) add(ForwardingMessageType.MMS)
                if (sources.any {
                        it == MessageSource.RCS_NOTIFICATION || it == MessageSource.APP_NOTIFICATION
                    }
                ) {
                    add(ForwardingMessageType.RCS)
                }
            }

        /**
         * A value passes only if it parses and its canonical form equals the lowercased input.
         * Uppercase UUIDs therefore pass, while short forms that UUID.fromString accepts but pads,
         * such as "1-1-1-1-1", fail. Parse errors yield false.
         */
        fun isCanonicalUuid(value: String): Boolean =
            runCatching { UUID.fromString(value).toString() == value.lowercase() }
                .getOrDefault(false)
    }
}
