/*
 * Keeps one device's long-lived identity: a Tink HPKE keyset encrypted under an Android Keystore
 * AES key, an EC P-256 signing key held in the Keystore, a device id derived from that signing
 * key's public encoding, and a random relay token stored encrypted on disk. getOrCreate is the
 * entry point that most other methods call first; it loads or creates the keyset, ensures the
 * signing key exists, and commits the id to preferences. Relay tokens move between pending, active
 * and backup files, so recoverRelayTokenFile can repair a rotation cut off between renames. The
 * methods that create or move key material are @Synchronized on the instance; the encrypt and
 * decrypt paths are not, and they reread the keyset file on each call.
 */
package com.alremex.smsforwarder.identity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.integration.android.AndroidKeystore
import com.alremex.smsforwarder.crypto.HpkeMessageCrypto
import com.alremex.smsforwarder.crypto.MessageIdentityCrypto
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class DeviceIdentityStore(context: Context) : MessageIdentityCrypto {
    private val appContext = context.applicationContext
    /**
     * Holds the device id, the registration version and the relay-registered flag; the identity
     * material itself lives in files and the Keystore.
     */
    private val prefs = appContext.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
    private val keyFile = File(appContext.filesDir, KEYSET_FILE)
    private val relayTokenFile = File(appContext.filesDir, RELAY_TOKEN_FILE)
    /**
     * Holds a staged token during rotation until completeRelayTokenRotation renames it over the
     * active file.
     */
    private val pendingRelayTokenFile = File(appContext.filesDir, "relay-device-token.pending.bin")
    /**
     * Holds the previous active token only while completeRelayTokenRotation swaps files.
     */
    private val relayTokenBackupFile = File(appContext.filesDir, "relay-device-token.previous.bin")
    internal val diagnosticsContext: Context get() = appContext

    /**
     * Throws until getOrCreate has committed an id, so callers that may run first go through
     * getOrCreate.
     */
    override val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: error("Device identity is not initialized")

    @Synchronized
    fun getOrCreate(): DeviceIdentity {
        // Registers the hybrid key types before any HPKE keyset is generated or parsed.
        HybridConfig.register()
        var id = prefs.getString(KEY_DEVICE_ID, null)
        // Identity material is never replaced. Only a first run (no file, no id) creates keys, and
        // an id without a key file is an error. A key file without an id is a first run that
        // stopped before the id commit below: its complete keyset is kept and the id is derived.
        val private = when {
            keyFile.exists() -> loadPrivateHandle()
            id == null -> createPrivateHandle()
            else -> error("Device identity key is missing; refusing to replace identity")
        }
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The signing key must exist before the id is derived, because the id comes from its
        // certificate's public key.
        ensureDeviceAuthKey(ks)
        if (id == null) {
            // For an EC key, encoded is the X.509 SubjectPublicKeyInfo DER, so the id is fixed for
            // as long as this Keystore entry lives.
            val spkiBytes = ks.getCertificate(DEVICE_AUTH_KEY_ALIAS).publicKey.encoded
            id = RegistrationV2.deriveDeviceId(spkiBytes)
            // The id and version go in one editor commit, so both are written or neither is.
            // Identities that already had an id before this path never get the version and read as
            // legacy.
            check(
                prefs.edit()
                    .putString(KEY_DEVICE_ID, id)
                    .putInt(KEY_REGISTRATION_VERSION, RegistrationV2.VERSION)
                    .commit(),
            )
        }
        // Only the public part is serialized; encryptFor and encryptV2 decode this string with the
        // same NO_WRAP flag.
        val encodedPublic = Base64.encodeToString(
            TinkProtoKeysetFormat.serializeKeysetWithoutSecret(private.publicKeysetHandle),
            Base64.NO_WRAP,
        )
        return DeviceIdentity(id, encodedPublic)
    }

    @Synchronized
    fun getOrCreateDeviceAuthPublicKey(): String {
        // Called first so the id exists before the public key is handed out.
        getOrCreate()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ensureDeviceAuthKey(ks)
        return Base64.encodeToString(
            ks.getCertificate(DEVICE_AUTH_KEY_ALIAS).publicKey.encoded,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    @Synchronized
    fun signDeviceAuthChallenge(challenge: String): String {
        getOrCreate()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ensureDeviceAuthKey(ks)
        val privateKey = ks.getKey(DEVICE_AUTH_KEY_ALIAS, null) as PrivateKey
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            // Binds the signature to this device and challenge; for device abc and challenge xyz
            // the bytes are "re-enroll\ndevice:abc\nchallenge:xyz".
            update(canonicalDeviceAuthMessage(deviceId, challenge))
        }
        // The signature is encoded in the form Signature.sign returns, DER for ECDSA, without the
        // derEcdsaToRaw step the other signing methods apply.
        return Base64.encodeToString(
            signature.sign(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * Does nothing if the alias already exists, so repeated calls keep the same key and therefore
     * the same derived id.
     */
    private fun ensureDeviceAuthKey(existing: KeyStore? = null) {
        val ks = existing ?: KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (ks.containsAlias(DEVICE_AUTH_KEY_ALIAS)) return
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(
                DEVICE_AUTH_KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        // The returned pair is discarded; the Keystore keeps it under the alias and the private
        // key stays inside it.
        generator.generateKeyPair()
    }

    private fun canonicalDeviceAuthMessage(deviceId: String, challenge: String): ByteArray =
        ("re-enroll\ndevice:$deviceId\nchallenge:$challenge").toByteArray(Charsets.UTF_8)

    /**
     * Identities whose version was never written read 0 and count as legacy.
     */
    fun isRegistrationV2Identity(): Boolean =
        prefs.getInt(KEY_REGISTRATION_VERSION, 0) == RegistrationV2.VERSION

    /**
     * Any Keystore failure is reported as false rather than thrown.
     */
    fun hasDeviceAuthPrivateKey(): Boolean = runCatching {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.containsAlias(DEVICE_AUTH_KEY_ALIAS)
    }.getOrDefault(false)

    fun registrationVersionLabel(): String = if (isRegistrationV2Identity()) "v2" else "legacy"

    @Synchronized
    fun signRegistrationV2(challenge: String, token: String): String {
        val identity = getOrCreate()
        // Legacy identities are rejected even though they have a signing key.
        check(isRegistrationV2Identity()) { "Registration v2 is only available for new identities" }
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ensureDeviceAuthKey(ks)
        val spkiBytes = ks.getCertificate(DEVICE_AUTH_KEY_ALIAS).publicKey.encoded
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(ks.getKey(DEVICE_AUTH_KEY_ALIAS, null) as PrivateKey)
            // The payload covers the id, the public key encoding, the challenge and the token, so
            // a signature cannot be replayed with any of them changed.
            update(
                RegistrationV2.signaturePayload(
                    identity.deviceId,
                    spkiBytes,
                    challenge,
                    token,
                ),
            )
        }
        val der = signature.sign()
        return Base64.encodeToString(
            RegistrationV2.derEcdsaToRaw(der),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * Same signature as signDeviceAuthMessage, but only allowed for v2 identities.
     */
    @Synchronized
    fun signCapabilityManifest(message: ByteArray): String {
        getOrCreate()
        check(isRegistrationV2Identity()) { "Envelope capability is only available for v2 identities" }
        return signDeviceAuthMessage(message)
    }

    @Synchronized
    fun signDeviceAuthMessage(message: ByteArray): String {
        getOrCreate()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ensureDeviceAuthKey(ks)
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(ks.getKey(DEVICE_AUTH_KEY_ALIAS, null) as PrivateKey)
            update(message)
            sign()
        }
        return Base64.encodeToString(
            RegistrationV2.derEcdsaToRaw(der),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    @Synchronized
    fun getOrCreateRelayToken(): String {
        getOrCreate()
        recoverRelayTokenFile()
        val aead = relayTokenAead()
        if (relayTokenFile.exists()) {
            return readRelayToken(relayTokenFile, aead)
        }
        // Existing registrations must not silently replace identity material.
        check(!prefs.getBoolean(KEY_RELAY_REGISTERED, false)) {
            "Registered relay credential is missing; refusing to replace device authentication"
        }
        // 32 random bytes encode to 43 URL-safe characters without padding (256 bits / 6 bits per
        // char, rounded up), which is exactly what TOKEN_PATTERN accepts.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Clears the raw bytes; the token string is still returned to the caller.
        bytes.fill(0)
        writeEncryptedRelayToken(relayTokenFile, token, aead)
        return token
    }

    @Synchronized
    fun prepareRelayTokenRotation(): String {
        getOrCreate()
        recoverRelayTokenFile()
        val aead = relayTokenAead()
        if (pendingRelayTokenFile.exists()) {
            return readRelayToken(pendingRelayTokenFile, aead)
        }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val token = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        bytes.fill(0)
        writeEncryptedRelayToken(pendingRelayTokenFile, token, aead)
        return token
    }

    @Synchronized
    fun completeRelayTokenRotation() {
        recoverRelayTokenFile()
        check(pendingRelayTokenFile.exists()) { "No pending relay credential" }
        check(!relayTokenBackupFile.exists() || relayTokenBackupFile.delete()) {
            "Unable to clear relay credential backup"
        }
        check(!relayTokenFile.exists() || relayTokenFile.renameTo(relayTokenBackupFile)) {
            "Unable to preserve relay credential"
        }
        if (!pendingRelayTokenFile.renameTo(relayTokenFile)) {
            relayTokenBackupFile.renameTo(relayTokenFile)
            error("Unable to activate relay credential")
        }
        // The backup is dropped only after the new token is active, and the relay is then marked
        // registered.
        relayTokenBackupFile.delete()
        markRelayRegistered()
    }

    @Synchronized
    fun pendingRelayToken(): String? {
        // Returns null when no rotation is staged; getOrCreate is not called here.
        if (!pendingRelayTokenFile.exists()) return null
        return readRelayToken(pendingRelayTokenFile, relayTokenAead())
    }

    @Synchronized
    fun stageRelayTokenRotation(token: String) {
        // A malformed token fails with IllegalArgumentException; a valid one overwrites any
        // pending token already staged.
        require(TOKEN_PATTERN.matches(token))
        getOrCreate()
        writeEncryptedRelayToken(pendingRelayTokenFile, token, relayTokenAead())
    }

    @Synchronized
    fun markRelayRegistered() {
        check(prefs.edit().putBoolean(KEY_RELAY_REGISTERED, true).commit())
    }

    @Synchronized
    fun clearRelayRegistration() {
        // The flag is cleared before the file is deleted; pending and backup files are left in
        // place.
        check(prefs.edit().putBoolean(KEY_RELAY_REGISTERED, false).commit())
        relayTokenFile.delete()
    }

    @Synchronized
    fun resetForDevelopment() {
        // Removes the files, the preferences and all three Keystore aliases, so the next
        // getOrCreate takes the first-run path and yields a new id.
        for (file in listOf(keyFile, relayTokenFile, pendingRelayTokenFile, relayTokenBackupFile)) {
            check(!file.exists() || file.delete()) { "Unable to remove device identity material" }
        }
        check(prefs.edit().clear().commit())
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        listOf(KEYSET_ANDROID_KEY_ALIAS, RELAY_TOKEN_KEY_ALIAS, DEVICE_AUTH_KEY_ALIAS).forEach { alias ->
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        }
    }

    fun isRelayRegistered(): Boolean = prefs.getBoolean(KEY_RELAY_REGISTERED, false)

    /**
     * Only the active file counts; a staged pending token does not.
     */
    fun hasRelayCredential(): Boolean = relayTokenFile.exists()

    /**
     * publicKey is the NO_WRAP Base64 public keyset that getOrCreate returns on the recipient's
     * device.
     */
    override fun encryptFor(recipientDeviceId: String, publicKey: String, plaintext: ByteArray): ByteArray {
        HybridConfig.register()
        val recipient = TinkProtoKeysetFormat.parseKeysetWithoutSecret(
            Base64.decode(publicKey, Base64.NO_WRAP),
        )
        return HpkeMessageCrypto.encrypt(recipient, recipientDeviceId, plaintext)
    }

    override fun encryptV2(
        recipientDeviceId: String,
        publicKey: String,
        messageId: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        plaintext: ByteArray,
    ): ByteArray {
        HybridConfig.register()
        val recipient = TinkProtoKeysetFormat.parseKeysetWithoutSecret(
            Base64.decode(publicKey, Base64.NO_WRAP),
        )
        // Refuses to build an envelope that claims another sender; deviceId throws if this device
        // has no id yet.
        check(deviceId == senderDeviceId) { "Envelope sender does not match this device" }
        return HpkeMessageCrypto.encryptV2(
            recipient,
            messageId,
            senderDeviceId,
            recipientDeviceId,
            createdAtMillis,
            plaintext,
        )
    }

    override fun decrypt(recipientDeviceId: String, ciphertext: ByteArray): ByteArray {
        HybridConfig.register()
        // Reads the stored id directly, so an uninitialized device (null) fails this check instead
        // of throwing from deviceId.
        check(prefs.getString(KEY_DEVICE_ID, null) == recipientDeviceId) {
            "Encrypted envelope targets another device"
        }
        return HpkeMessageCrypto.decrypt(loadPrivateHandle(), recipientDeviceId, ciphertext)
    }

    override fun decryptV2(
        messageId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        createdAtMillis: Long,
        ciphertext: ByteArray,
    ): ByteArray {
        HybridConfig.register()
        check(prefs.getString(KEY_DEVICE_ID, null) == recipientDeviceId) {
            "Encrypted envelope targets another device"
        }
        return HpkeMessageCrypto.decryptV2(
            loadPrivateHandle(),
            messageId,
            senderDeviceId,
            recipientDeviceId,
            createdAtMillis,
            ciphertext,
        )
    }

    /**
     * X25519 KEM with HKDF-SHA256 and AES-256-GCM; the TINK variant prefixes ciphertexts with the
     * key id.
     */
    private fun createPrivateHandle(): KeysetHandle {
        HybridConfig.register()
        val handle = KeysetHandle.generateNew(
            HpkeParameters.builder()
                .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                .setVariant(HpkeParameters.Variant.TINK)
                .build(),
        )
        // The file is written before the id is committed in getOrCreate, which is why a key file
        // without an id can be treated as an unfinished first run.
        persist(handle)
        return handle
    }

    private fun loadPrivateHandle(): KeysetHandle {
        // Parsing fails if the Keystore wrapping key is gone or the associated data differs.
        val aead = AndroidKeystore.getAead(KEYSET_ANDROID_KEY_ALIAS)
        return TinkProtoKeysetFormat.parseEncryptedKeyset(
            keyFile.readBytes(),
            aead,
            KEYSET_ASSOCIATED_DATA,
            RegistryConfiguration.get(),
        )
    }

    private fun persist(handle: KeysetHandle) {
        // The wrapping key is created once and reused for every later persist and load.
        if (!AndroidKeystore.hasKey(KEYSET_ANDROID_KEY_ALIAS)) {
            AndroidKeystore.generateNewAes256GcmKey(KEYSET_ANDROID_KEY_ALIAS)
        }
        val encrypted = TinkProtoKeysetFormat.serializeEncryptedKeyset(
            handle,
            AndroidKeystore.getAead(KEYSET_ANDROID_KEY_ALIAS),
            KEYSET_ASSOCIATED_DATA,
            RegistryConfiguration.get(),
        )
        // Writing to a temporary file and renaming means a crash mid-write leaves only the .tmp
        // file, and keyFile, whose existence getOrCreate treats as a finished keyset, never holds
        // partial bytes.
        val temporary = File(appContext.filesDir, "$KEYSET_FILE.tmp")
        temporary.writeBytes(encrypted)
        check(temporary.renameTo(keyFile)) { "Unable to save encrypted device keyset" }
    }

    private fun relayTokenAead(): Aead {
        if (!AndroidKeystore.hasKey(RELAY_TOKEN_KEY_ALIAS)) {
            AndroidKeystore.generateNewAes256GcmKey(RELAY_TOKEN_KEY_ALIAS)
        }
        return AndroidKeystore.getAead(RELAY_TOKEN_KEY_ALIAS)
    }

    private fun readRelayToken(file: File, aead: Aead): String {
        // The associated data ties the ciphertext to the relay-token purpose; the keyset's
        // ciphertext would not decrypt here.
        val plaintext = aead.decrypt(file.readBytes(), RELAY_TOKEN_ASSOCIATED_DATA)
        return try {
            String(plaintext, Charsets.US_ASCII).also {
                // Rejects anything that is not a 43-character token; the decrypted bytes are
                // zeroed in the finally block even when the check throws.
                check(TOKEN_PATTERN.matches(it))
            }
        } finally {
            plaintext.fill(0)
        }
    }

    private fun writeEncryptedRelayToken(file: File, token: String, aead: Aead) {
        val plaintext = token.toByteArray(Charsets.US_ASCII)
        val encrypted = aead.encrypt(plaintext, RELAY_TOKEN_ASSOCIATED_DATA)
        // Each target gets its own temporary name, for example relay-device-token.pending.bin.tmp.
        val temporary = File(appContext.filesDir, "${file.name}.tmp")
        temporary.writeBytes(encrypted)
        check(temporary.renameTo(file)) { "Unable to save encrypted relay credential" }
        encrypted.fill(0)
    }

    /**
     * Restores the previous token only when the active file is missing and a backup exists, the
     * state left by a rotation stopped between its two renames.
     */
    private fun recoverRelayTokenFile() {
        if (!relayTokenFile.exists() && relayTokenBackupFile.exists()) {
            check(relayTokenBackupFile.renameTo(relayTokenFile)) {
                "Unable to recover relay credential"
            }
        }
    }

    companion object {
        private const val KEYSET_FILE = "device-identity.tink"
        private const val RELAY_TOKEN_FILE = "relay-device-token.bin"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_RELAY_REGISTERED = "relay_registered"
        private const val KEY_REGISTRATION_VERSION = "registration_version"
        /**
         * Keystore aliases for the keyset wrapping key, the relay-token key and the signing key;
         * resetForDevelopment deletes all three.
         */
        private const val KEYSET_ANDROID_KEY_ALIAS = "alremex_sms_push_keyset_encryption_v1"
        private const val RELAY_TOKEN_KEY_ALIAS = "alremex_sms_push_relay_token_v1"
        private const val DEVICE_AUTH_KEY_ALIAS = "alremex_sms_push_device_auth_v1"
        private val KEYSET_ASSOCIATED_DATA = "alremex:sms-push:keyset:v1".toByteArray()
        private val RELAY_TOKEN_ASSOCIATED_DATA = "alremex:sms-push:relay-token:v1".toByteArray()
        /**
         * Matches exactly 43 characters of the URL-safe Base64 alphabet, the length of an unpadded
         * 32-byte token.
         */
        private val TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{43}")
    }
}
