/*
 * Abstracts string key-value storage: snapshot reads and batched upserts with removals.
 */
package com.alremex.smsforwarder.pairing

interface PairingStorage {
    fun entries(): Map<String, String>
    fun apply(upserts: Map<String, String>, removals: Set<String> = emptySet()): Boolean
}
