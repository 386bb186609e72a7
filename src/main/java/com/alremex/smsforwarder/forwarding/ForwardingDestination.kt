/*
 * One forwarding target: its kind, its value and an optional subscription id.
 */
package com.alremex.smsforwarder.forwarding

data class ForwardingDestination(
    val type: ForwardingDestinationType,
    val value: String,
    val subscriptionId: String? = null
)
