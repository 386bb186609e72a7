/*
 * Reads and writes forwarding jobs as one string; write reports success.
 */
package com.alremex.smsforwarder.forwarding

interface SmsForwardingJobStorage {
    fun read(): String?

    fun write(value: String): Boolean
}
