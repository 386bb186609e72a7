/*
 * Raw string storage for the serialized job list; write reports success.
 */
package com.alremex.smsforwarder.forwarding

internal interface ForwardingJobStorage {
    fun read(): String?
    fun write(value: String): Boolean
}
