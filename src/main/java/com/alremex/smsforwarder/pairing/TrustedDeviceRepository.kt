/*
 * Keeps paired remote devices and used pairing nonces as string entries in PairingStorage, told
 * apart by two key prefixes. Each device is stored as one pipe-separated record. allDevices
 * decodes every device entry, and the other operations read through it. Writes go through
 * storage.apply, which takes a map of puts and an optional set of removals, and a false result is
 * turned into IllegalStateException. The public methods that touch storage lock on the repository,
 * and findTrusted locks only through allDevices, so each read-modify-write runs under one lock.
 */
package com.alremex.smsforwarder.pairing

import java.util.Base64

class TrustedDeviceRepository(private val storage: PairingStorage) {
    /**
     * Any record that throws while decoding, for example from a wrong field count, a bad number or
     * a fingerprint mismatch, is dropped by runCatching and does not fail the listing.
     */
    @Synchronized
    fun allDevices(): List<TrustedRemoteDevice> = storage.entries()
        .filterKeys { it.startsWith(DEVICE_PREFIX) }
        .values.mapNotNull { runCatching { decode(it) }.getOrNull() }
        .sortedByDescending { it.createdAtMillis }

    /**
     * Each device id maps to one storage key, so at most one record matches, and it returns null
     * if that record is REVOKED.
     */
    fun findTrusted(deviceId: String): TrustedRemoteDevice? =
        allDevices().firstOrNull { it.deviceId == deviceId && it.state == TrustState.TRUSTED }

    @Synchronized
    fun approve(
        payload: PairingPayload,
        nowMillis: Long = System.currentTimeMillis(),
    ): TrustedRemoteDevice {
        // Validation runs first, so a rejected payload writes nothing and uses up no nonce.
        PairingPayloadCodec.validate(payload, nowMillis)
        val entries = storage.entries()
        val nonceKey = NONCE_PREFIX + payload.pairingNonce
        if (entries[nonceKey] != null) error("Pairing QR has already been used")
        val normalizedKey = PairingPayloadCodec.validatePublicKey(payload.publicKey)
        // The lookup accepts any state, so re-approving a revoked device replaces its record with
        // a TRUSTED one while keeping its alias.
        val existing = allDevices().firstOrNull { it.deviceId == payload.deviceId }
        val device = TrustedRemoteDevice(
            deviceId = payload.deviceId,
            publicKey = normalizedKey,
            fingerprint = PairingPayloadCodec.fingerprint(normalizedKey),
            state = TrustState.TRUSTED,
            createdAtMillis = if (existing?.state == TrustState.TRUSTED) {
                // The original time is kept only when the device is already trusted: trusted at
                // 1000 and re-approved at 5000 keeps 1000, while a revoked device gets 5000.
                existing.createdAtMillis
            } else {
                nowMillis
            },
            revokedAtMillis = null,
            displayName = existing?.displayName,
            supportedEnvelopeVersions = when {
                // A version 2 or 3 payload declares its capabilities. An older payload keeps the
                // stored ones only if the public key is unchanged; otherwise it starts with none.
                payload.protocolVersion >= 2 -> payload.supportedEnvelopeVersions
                existing?.publicKey == normalizedKey -> existing.supportedEnvelopeVersions
                else -> emptyList()
            },
            capabilityVerified = payload.protocolVersion >= 2 ||
                existing?.publicKey == normalizedKey && existing.capabilityVerified,
            capabilityVerifiedAtMillis = when {
                // The verified flag, its time and the manifest version are set fresh by a payload
                // of version 2 or higher. An older payload inherits them only under an unchanged
                // key. decode later insists that a verified record lists version 2 and carries
                // both values.
                payload.protocolVersion >= 2 -> nowMillis
                existing?.publicKey == normalizedKey -> existing.capabilityVerifiedAtMillis
                else -> null
            },
            capabilityManifestVersion = when {
                payload.protocolVersion >= 2 -> payload.capabilityManifestVersion
                existing?.publicKey == normalizedKey -> existing.capabilityManifestVersion
                else -> null
            },
        )
        // Used nonces whose expiry has passed (or is unreadable) are dropped
        val expiredNonces = entries.filter { (key, value) ->
            key.startsWith(NONCE_PREFIX) && value.toLongOrNull()?.let { it > nowMillis } != true
        }
        // One apply call stores the device and the nonce, with the payload's expiry as the nonce's
        // value, and removes expired nonces. With nowMillis 2000, stored values 1500 and "x" are
        // removed and 3000 is kept. The new nonce key was absent at the check above, so it is
        // never in the removal set.
        val ok = storage.apply(
            mapOf(
                deviceKey(device.deviceId) to encode(device),
                nonceKey to payload.expiresAtMillis.toString(),
            ),
            expiredNonces.keys,
        )
        check(ok) { "Unable to save trusted device" }
        return device
    }

    @Synchronized
    fun revoke(
        deviceId: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): TrustedRemoteDevice {
        // This works in any state, so revoking an already revoked device moves revokedAtMillis to
        // now.
        val existing = allDevices().firstOrNull { it.deviceId == deviceId }
            ?: throw IllegalArgumentException("Unknown paired device")
        val revoked = existing.copy(
            state = TrustState.REVOKED,
            revokedAtMillis = nowMillis,
        )
        val ok = storage.apply(mapOf(deviceKey(deviceId) to encode(revoked)))
        check(ok) { "Unable to revoke paired device" }
        return revoked
    }

    @Synchronized
    fun deleteRevoked(deviceId: String) {
        val existing = allDevices().firstOrNull { it.deviceId == deviceId }
            ?: throw IllegalArgumentException("Unknown paired device")
        // A trusted device cannot be deleted directly; it has to be revoked first.
        check(existing.state == TrustState.REVOKED) {
            "Revoke the paired device before deleting it"
        }
        val ok = storage.apply(
            emptyMap(),
            setOf(deviceKey(deviceId)),
        )
        check(ok) { "Unable to delete paired device" }
    }

    @Synchronized
    fun setAlias(deviceId: String, displayName: String?) {
        PairingPayloadCodec.validateDeviceId(deviceId)
        val existing = allDevices().firstOrNull { it.deviceId == deviceId }
            ?: throw IllegalArgumentException("Unknown paired device")
        // A blank alias becomes null, which clears it, and "  Phone " is stored as "Phone".
        val normalized = displayName?.trim()?.takeIf { it.isNotEmpty() }
        validateAlias(normalized)
        val ok = storage.apply(
            mapOf(deviceKey(deviceId) to encode(existing.copy(displayName = normalized))),
        )
        check(ok) { "Unable to save paired device alias" }
    }

    /**
     * Produces 11 fields, and any null optional field becomes an empty string. The alias is
     * Base64url without padding, so "Tab" is stored as "VGFi". An empty version list gives an
     * empty field.
     */
    private fun encode(device: TrustedRemoteDevice): String {
        val encodedAlias = device.displayName?.let { alias ->
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(alias.toByteArray(Charsets.UTF_8))
        }.orEmpty()
        return listOf(
            device.deviceId,
            device.publicKey,
            device.fingerprint,
            device.state.name,
            device.createdAtMillis.toString(),
            device.revokedAtMillis?.toString().orEmpty(),
            encodedAlias,
            device.supportedEnvelopeVersions.joinToString(","),
            device.capabilityVerified.toString(),
            device.capabilityVerifiedAtMillis?.toString().orEmpty(),
            device.capabilityManifestVersion?.toString().orEmpty(),
        ).joinToString("|")
    }

    private fun decode(value: String): TrustedRemoteDevice {
        val parts = value.split('|')
        // Records with 6 or 7 fields are accepted as well. Fields they lack default to no
        // versions, unverified and null values.
        require(parts.size == 6 || parts.size == 7 || parts.size == 11)
        val publicKey = PairingPayloadCodec.validatePublicKey(parts[1])
        val state = TrustState.valueOf(parts[3])
        val versions = parts.getOrNull(7)?.takeIf { it.isNotEmpty() }
            ?.split(',')?.map(String::toInt).orEmpty()
        val verified = parts.getOrNull(8) == "true"
        val verifiedAt = parts.getOrNull(9)?.takeIf { it.isNotEmpty() }?.toLong()
        val manifest = parts.getOrNull(10)?.takeIf { it.isNotEmpty() }?.toInt()
        // Versions must be strictly ascending and unique within 1..255, so "1,2" passes while
        // "2,1" and "1,1" fail.
        require(versions == versions.distinct().sorted() && versions.all { it in 1..255 })
        require(!verified || 2 in versions && verifiedAt != null && manifest != null)
        val alias = parts.getOrNull(6)?.takeIf { it.isNotEmpty() }?.let { encodedAlias ->
            String(Base64.getUrlDecoder().decode(encodedAlias), Charsets.UTF_8)
        }
        // The decoded alias is checked against the same rules as setAlias.
        validateAlias(alias)
        val decoded = TrustedRemoteDevice(
            deviceId = parts[0],
            publicKey = publicKey,
            fingerprint = parts[2],
            state = state,
            createdAtMillis = parts[4].toLong(),
            revokedAtMillis = parts[5].takeIf { it.isNotEmpty() }?.toLong(),
            displayName = alias,
            supportedEnvelopeVersions = versions,
            capabilityVerified = verified,
            capabilityVerifiedAtMillis = verifiedAt,
            capabilityManifestVersion = manifest,
        )
        PairingPayloadCodec.validateDeviceId(decoded.deviceId)
        // The stored fingerprint must equal one recomputed from the normalized key.
        require(decoded.fingerprint == PairingPayloadCodec.fingerprint(decoded.publicKey))
        // A record is REVOKED exactly when it has a revocation time.
        require((decoded.state == TrustState.REVOKED) == (decoded.revokedAtMillis != null))
        return decoded
    }

    private fun deviceKey(deviceId: String) = DEVICE_PREFIX + deviceId

    /**
     * Null is accepted. Otherwise the alias must be at most 64 UTF-16 chars and contain no NUL,
     * newline, carriage return or '|'.
     */
    private fun validateAlias(value: String?) {
        if (value == null) return
        require(value.length <= 64)
        require(
            value.none { it == '\u0000' || it == '\n' || it == '\r' || it == '|' }
        )
    }

    companion object {
        /**
         * The prefixes keep device records and nonce entries apart inside the shared storage map.
         */
        private const val DEVICE_PREFIX = "remote_device:"
        private const val NONCE_PREFIX = "used_pairing_nonce:"
    }
}
