/*
 * Two-valued trust status, either TRUSTED or REVOKED, with no intermediate state.
 */
package com.alremex.smsforwarder.pairing

enum class TrustState {
    TRUSTED,
    REVOKED,
}
