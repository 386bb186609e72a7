/*
 * Two ways of combining forwarding conditions: every one must hold, or at least one.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingConditionMode { ALL, ANY }
