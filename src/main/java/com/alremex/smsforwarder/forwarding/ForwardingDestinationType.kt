/*
 * Kinds of forwarding target: a paired push device or an SMS phone.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingDestinationType { PUSH_DEVICE, SMS_PHONE }
