package com.alremex.smsforwarder

import com.alremex.smsforwarder.crypto.HpkeMessageCrypto
import com.alremex.smsforwarder.crypto.MessageIdentityCrypto
import com.alremex.smsforwarder.identity.RegistrationV2
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

/** A second device in tests: its own keys, made with the app's codecs, talking to the relay stand-in. */
class RelayPeer(private val relayUrl: String) : MessageIdentityCrypto {
    private val authKeys = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val hpke = HybridConfig.register().let {
        KeysetHandle.generateNew(
            HpkeParameters.builder().setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
                .setKdfId(HpkeParameters.KdfId.HKDF_SHA256).setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                .setVariant(HpkeParameters.Variant.TINK).build(),
        )
    }
    private val authPublicKey = url64(authKeys.public.encoded)
    private val token = url64(ByteArray(32).also(java.security.SecureRandom()::nextBytes))
    override val deviceId = RegistrationV2.deriveDeviceId(authKeys.public.encoded)
    val publicKey: String = Base64.getEncoder()
        .encodeToString(TinkProtoKeysetFormat.serializeKeysetWithoutSecret(hpke.publicKeysetHandle))

    fun sign(message: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(authKeys.private)
        update(message)
        url64(RegistrationV2.derEcdsaToRaw(sign()))
    }

    fun register() {
        val challenge = call(relayUrl, "POST", "/api/devices/register/challenge", null, JSONObject()
            .put("registrationVersion", 2).put("deviceId", deviceId).put("deviceAuthPublicKey", authPublicKey))
            .getString("challenge")
        val signed = RegistrationV2.signaturePayload(deviceId, authKeys.public.encoded, challenge, token)
        call(relayUrl, "POST", "/api/devices/register", null, JSONObject().put("registrationVersion", 2)
            .put("deviceId", deviceId).put("deviceAuthPublicKey", authPublicKey).put("challenge", challenge)
            .put("signature", sign(signed)).put("token", token))
    }

    fun mutualPayload(): String =
        PairingPayloadCodec.encode(PairingPayloadCodec.createMutual(deviceId, publicKey, authPublicKey, ::sign))

    fun legacyPayload(): String = PairingPayloadCodec.encode(PairingPayloadCodec.create(deviceId, publicKey))

    /** A call as this peer: `path` without the deviceId query, which is added with the bearer token. */
    fun api(method: String, path: String, body: JSONObject? = null): JSONObject =
        call(relayUrl, method, path + (if ('?' in path) "&" else "?") + "deviceId=$deviceId", token, body)

    override fun encryptV2(
        recipientDeviceId: String, publicKey: String, messageId: String, senderDeviceId: String,
        createdAtMillis: Long, plaintext: ByteArray,
    ): ByteArray = HpkeMessageCrypto.encryptV2(
        TinkProtoKeysetFormat.parseKeysetWithoutSecret(Base64.getDecoder().decode(publicKey)),
        messageId, senderDeviceId, recipientDeviceId, createdAtMillis, plaintext,
    )

    override fun encryptFor(recipientDeviceId: String, publicKey: String, plaintext: ByteArray) = error("v2 only")

    override fun decrypt(recipientDeviceId: String, ciphertext: ByteArray) = error("v2 only")

    class Rejected(val status: Int, val code: String) : Exception("$status $code")

    companion object {
        private fun url64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** One JSON call to the relay; a non-2xx reply throws [Rejected] with its error code. */
        fun call(relayUrl: String, method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
            val connection = URL(relayUrl + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                .bufferedReader().use { it.readText() }
            if (status !in 200..299) throw Rejected(status, JSONObject(text).optString("error"))
            return JSONObject(text)
        }
    }
}
