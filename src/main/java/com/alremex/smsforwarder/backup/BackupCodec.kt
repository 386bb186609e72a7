/*
 * Converts a list of history messages to a password-encrypted JSON backup and back again. encrypt
 * validates and deduplicates the messages through payload, derives an AES key from the password
 * and a fresh salt with key, seals the result with AES-GCM bound to aad, and stores salt, IV and
 * ciphertext as Base64 in an envelope. decrypt checks the envelope fields against the exact values
 * encrypt writes, then reverses these steps and rebuilds messages through parseMessages.
 */
package com.alremex.smsforwarder.backup

import com.alremex.smsforwarder.sms.MessageSource
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object BackupCodec {
    /**
     * decrypt rejects any backup whose stored count differs, so changing this value makes older
     * backups unreadable.
     */
    private const val ITERATIONS = 600_000

    fun encrypt(messages: List<HistoryMessage>, password: String): JSONObject {

        // The 100,000-message cap matches the one parseMessages enforces when a backup is
        // restored.
        require(password.length >= 12) { "복구 비밀번호는 12자 이상이어야 합니다." }
        require(messages.size <= 100_000)

        // A new salt and IV on every call mean that the same messages and password give a
        // different ciphertext each time; GCM needs an IV that is never reused under the same key.
        val salt = ByteArray(16).apply { SecureRandom().nextBytes(this) }
        val iv = ByteArray(12).apply { SecureRandom().nextBytes(this) }

        val payloadBytes = payload(messages).toByteArray()

        require(payloadBytes.size <= 67_108_864) { "백업 데이터가 너무 큽니다." }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)

        // With a 128-bit tag, the output is the payload followed by a 16-byte authentication tag.
        val ciphertext = cipher.doFinal(payloadBytes)
        payloadBytes.fill(0)

        // decrypt needs version, algorithm, kdf and iterations to equal these literals, and
        // createdAt to parse as an ISO-8601 instant.
        return JSONObject()
            .put("version", 1)
            .put("createdAt", Instant.now().toString())
            .put("algorithm", "AES-256-GCM")
            .put("kdf", "PBKDF2-HMAC-SHA256")
            .put("iterations", ITERATIONS)
            .put("salt", Base64.getEncoder().encodeToString(salt))
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext))
            .also { ciphertext.fill(0) }
    }

    fun decrypt(backup: JSONObject, password: String): List<HistoryMessage> {
        // The opt getters return 0 or an empty string for absent fields, so a missing field fails
        // this check instead of throwing JSONException.
        require(backup.optInt("version") == 1 && backup.optString("algorithm") == "AES-256-GCM" &&
            backup.optString("kdf") == "PBKDF2-HMAC-SHA256" && backup.optInt("iterations") == ITERATIONS &&
            runCatching { Instant.parse(backup.getString("createdAt")) }.isSuccess
        ) { "지원하지 않거나 잘못된 백업 파일입니다." }

        // Every failure in this block, whether bad Base64, a size check or a GCM tag mismatch,
        // becomes the same message, so a wrong password cannot be told apart from a damaged file.
        val plaintext = try {
            val salt = Base64.getDecoder().decode(backup.getString("salt"))
            val iv = Base64.getDecoder().decode(backup.getString("iv"))
            val ciphertext = Base64.getDecoder().decode(backup.getString("ciphertext"))

            // The lower bound of 16 is a bare GCM tag over empty plaintext.
            require(
                salt.size == 16 &&
                    iv.size == 12 &&
                    ciphertext.size in 16..67_108_864
            )

            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key(password, salt),
                    GCMParameterSpec(128, iv)
                )
                updateAAD(aad)
            }.doFinal(ciphertext)
        } catch (_: Exception) {
            throw IllegalArgumentException("비밀번호가 틀렸거나 백업 파일이 손상되었습니다.")
        }

        return try {
            // The decrypted bytes are read as UTF-8 JSON, and any parse or field error is reported
            // with the same message as a wrong password.
            val payload = JSONObject(String(plaintext))
            require(payload.optInt("version") == 1)

            parseMessages(
                payload.getJSONArray("messages")
            )
        } catch (_: Exception) {
            throw IllegalArgumentException("비밀번호가 틀렸거나 백업 파일이 손상되었습니다.")
        } finally {
            // Zeroes the decrypted bytes whether or not parsing succeeded.
            plaintext.fill(0)
        }
    }

    private fun payload(messages: List<HistoryMessage>): String {
        // Keeps the first message for each messageId in input order; ids [a, b, a] give the first
        // a, then b. Every message is validated before the duplicate check, so an invalid later
        // duplicate still stops the whole backup.
        val unique = linkedMapOf<String, HistoryMessage>()

        messages.forEach {
            validate(it)
            unique.putIfAbsent(it.messageId, it)
        }

        val items = JSONArray().apply {
            unique.values.forEach {
                put(
                    JSONObject()
                        .put("messageId", it.messageId)
                        .put("senderDeviceId", it.senderDeviceId)
                        .put("receivedAt", it.receivedAt)
                        .put("timestampMillis", it.timestampMillis)
                        .put("sender", it.sender)
                        .put("body", it.body)
                        .put("source", it.source.name)
                )
            }
        }

        return JSONObject()
            .put("version", 1)
            .put("messages", items)
            .toString()
    }

    private fun parseMessages(items: JSONArray): List<HistoryMessage> {
        require(items.length() <= 100_000)
        val unique = linkedMapOf<String, HistoryMessage>()

        repeat(items.length()) { index ->
            val item = items.getJSONObject(index)
            val message = HistoryMessage(
                messageId = item.getString("messageId"),
                senderDeviceId = item.getString("senderDeviceId"),
                receivedAt = item.getLong("receivedAt"),
                timestampMillis = item.getLong("timestampMillis"),
                sender = item.getString("sender"),
                body = item.getString("body"),
                source = runCatching {
                    // A missing or unknown source name falls back to SMS instead of rejecting the
                    // message.
                    MessageSource.valueOf(
                        item.optString("source", MessageSource.SMS.name)
                    )
                }.getOrDefault(MessageSource.SMS)
            )

            validate(message)
            unique.putIfAbsent(message.messageId, message)
        }

        return unique.values.toList()
    }

    private fun validate(m: HistoryMessage) {
        // These calls serve only as checks: UUID.fromString throws IllegalArgumentException unless
        // both ids are UUID strings.
        UUID.fromString(m.messageId)
        UUID.fromString(m.senderDeviceId)

        require(
            m.receivedAt >= 0 &&
                m.timestampMillis >= 0 &&
                m.sender.length <= 4096 &&
                m.body.length <= 100_000
        )
    }

    /**
     * The same password and salt always yield the same 256-bit key, which is how decrypt rebuilds
     * the key that encrypt used.
     */
    private fun key(password: String, salt: ByteArray) = PBEKeySpec(
        password.toCharArray(),
        salt,
        ITERATIONS,
        256
    ).let {
        try {
            val encodedKey = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(it)
                .encoded

            SecretKeySpec(encodedKey, "AES")
        } finally {
            // Wipes the password copy held by the PBEKeySpec, even if key derivation throws.
            it.clearPassword()
        }
    }

    // Additional authenticated data binding the ciphertext to this backup format
    private val aad = "ALREMEX-SMS-BACKUP|1".toByteArray()
}
