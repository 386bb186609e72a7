/*
 * Enumerates the three message kinds forwarding distinguishes: SMS, MMS and RCS.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingMessageType {
    SMS,
    MMS,
    RCS,
}
