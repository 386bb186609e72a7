/*
 * Keeps a local SQLite record of forwarded messages in three tables: history entries, manual
 * resend records and a queue of pending messages. Each message write turns the text fields into
 * JSON, encrypts that with an AES-256-GCM key kept in the Android Keystore, and passes the row's
 * message id as associated data, so a read must decrypt with that same id. Device ids, times and
 * statuses stay in plain columns, so they can be sorted and updated without decrypting anything.
 * All of the store's own read and write methods are synchronized on the instance, and every write
 * wipes its plaintext JSON bytes once they are encrypted.
 */
package com.alremex.smsforwarder.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.crypto.tink.Aead
import com.google.crypto.tink.integration.android.AndroidKeystore
import com.alremex.smsforwarder.sms.Message
import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the key is missing or holds JSON null, so an unknown flag reads back as
 * unknown instead of collapsing to false, which optBoolean alone would return.
 */
private fun JSONObject.optNullableBoolean(name: String): Boolean? {
    return if (has(name) && !isNull(name)) optBoolean(name) else null
}

/**
 * Gives list a source when a stored payload has none or an unreadable one, e.g. a row from the
 * first add overload, which stores only messageType SMS, reads back with MessageSource.SMS. The
 * when has to cover every MessageType constant, so adding a type forces a mapping here.
 */
private fun MessageType.toSource(): MessageSource = when (this) {
    MessageType.SMS -> MessageSource.SMS
    MessageType.MMS -> MessageSource.MMS
    MessageType.RCS -> MessageSource.RCS_NOTIFICATION
}

/**
 * Schema version 4. Raising it makes onUpgrade run on existing databases, so each new table or
 * column needs a matching oldVersion branch there as well as in onCreate. Passing the application
 * context keeps the helper from retaining a shorter-lived context handed in.
 */
class HistoryStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "sms-history.db",
    null,
    4,
) {
    /**
     * Builds the version 4 schema in one step for a new install, which never runs onUpgrade, so
     * these statements must stay equal to the end result of the upgrade branches.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Sender and body live only inside the encrypted content blob, so history can be sorted or
        // filtered by device, time and status but not by sender or text without decrypting each
        // row.
        db.execSQL(
            "CREATE TABLE history (" +
                "message_id TEXT PRIMARY KEY, " +
                "sender_device_id TEXT NOT NULL, " +
                "received_at INTEGER NOT NULL, " +
                "timestamp_millis INTEGER NOT NULL, " +
                "content BLOB NOT NULL, " +
                "recipient_device_id TEXT, " +
                "delivery_status TEXT NOT NULL DEFAULT 'PENDING'" +
                ")",
        )
        db.execSQL(
            "CREATE TABLE manual_resends (" +
                "message_id TEXT PRIMARY KEY, " +
                "source_message_id TEXT NOT NULL, " +
                "recipient_device_id TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, " +
                "status TEXT NOT NULL" +
                ")",
        )
        db.execSQL(
            "CREATE TABLE pending_sms (" +
                "message_id TEXT PRIMARY KEY, " +
                "content BLOB NOT NULL" +
                ")",
        )
    }

    /**
     * The branches are cumulative and independent: a version 1 database passes all three checks
     * and gets both columns and both tables, while a version 3 database gets only pending_sms.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE history ADD COLUMN recipient_device_id TEXT")
            // A NOT NULL column can be added to a table that already has rows only because it has
            // a default; rows from before the upgrade read back as PENDING.
            db.execSQL("ALTER TABLE history ADD COLUMN delivery_status TEXT NOT NULL DEFAULT 'PENDING'")
        }
        if (oldVersion < 3) {
            db.execSQL(
                "CREATE TABLE manual_resends (" +
                    "message_id TEXT PRIMARY KEY, " +
                    "source_message_id TEXT NOT NULL, " +
                    "recipient_device_id TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL, " +
                    "status TEXT NOT NULL" +
                    ")",
            )
        }
        if (oldVersion < 4) {
            db.execSQL(
                "CREATE TABLE pending_sms (" +
                    "message_id TEXT PRIMARY KEY, " +
                    "content BLOB NOT NULL" +
                    ")",
            )
        }
    }

    /**
     * Stores a plain SMS whose payload holds only sender, body and messageType, so list later
     * derives its source from the type. Returns false when the id already exists, because
     * CONFLICT_IGNORE makes the insert return -1 instead of replacing the row. Two calls that rely
     * on the default UUID get different ids.
     */
    @Synchronized
    fun add(
        senderDeviceId: String,
        sender: String,
        body: String,
        timestampMillis: Long,
        recipientDeviceId: String? = null,
        messageId: String = UUID.randomUUID().toString(),
    ): Boolean {
        val messagePayload = JSONObject()
            .put("sender", sender)
            .put("body", body)
            .put("messageType", MessageType.SMS.name)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The message id is bound as associated data, so a blob moved under a different id fails
        // to decrypt; changing a row's id makes its content unreadable.
        val encrypted = aead().encrypt(
            messagePayload,
            messageId.toByteArray(Charsets.UTF_8),
        )
        messagePayload.fill(0)
        val values = ContentValues().apply {
            put("message_id", messageId)
            put("sender_device_id", senderDeviceId)
            // received_at is the local insert time, separate from the message's own timestamp, and
            // it is the key list sorts by.
            put("received_at", System.currentTimeMillis())
            put("timestamp_millis", timestampMillis)
            put("content", encrypted)
            put("recipient_device_id", recipientDeviceId)
            put("delivery_status", "PENDING")
        }
        return writableDatabase.insertWithOnConflict(
            "history",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L
    }

    /**
     * Stores a full Message with source, app package and subject, writing JSON null for absent
     * optional fields so list can tell them apart. recipient_device_id is always null here, and
     * the caller chooses the starting delivery status. Returns false on a duplicate id, leaving
     * the existing row as it was.
     */
    @Synchronized
    fun add(
        senderDeviceId: String,
        message: Message,
        deliveryStatus: String = "PENDING",
    ): Boolean {
        val messagePayload = JSONObject()
            .put("sender", message.sender)
            .put("body", message.text)
            .put("messageType", message.messageType.name)
            .put("source", message.source.name)
            .put("sourceAppPackage", message.sourceAppPackage ?: JSONObject.NULL)
            .put("subject", message.subject ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = aead().encrypt(
            messagePayload,
            message.messageId.toByteArray(Charsets.UTF_8),
        )
        messagePayload.fill(0)
        // The finally block wipes the ciphertext even when the insert throws.
        try {
            val values = ContentValues().apply {
                put("message_id", message.messageId)
                put("sender_device_id", senderDeviceId)
                put("received_at", System.currentTimeMillis())
                put("timestamp_millis", message.timestampMillis)
                put("content", encrypted)
                putNull("recipient_device_id")
                put("delivery_status", deliveryStatus)
            }
            return writableDatabase.insertWithOnConflict(
                "history",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE,
            ) != -1L
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Decrypts every history row, most recently received first. Every row is decrypted on each
     * call, so the cost grows with the table, and a row that fails to decrypt or lacks sender or
     * body throws and ends the whole call.
     */
    @Synchronized
    fun list(): List<HistoryMessage> {
        val messages = mutableListOf<HistoryMessage>()
        readableDatabase.query(
            "history",
            null,
            null,
            null,
            null,
            null,
            "received_at DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                val encryptedPayload = cursor.getBlob(cursor.getColumnIndexOrThrow("content"))
                aead().decrypt(
                    encryptedPayload,
                    messageId.toByteArray(Charsets.UTF_8),
                ).let { content ->
                    try {
                        val json = JSONObject(String(content, Charsets.UTF_8))
                        // An unknown or missing type name falls back to SMS instead of failing the
                        // listing.
                        val messageType = runCatching {
                            MessageType.valueOf(json.optString("messageType", MessageType.SMS.name))
                        }.getOrDefault(MessageType.SMS)
                        // A payload without a valid source gets one derived from its type, e.g.
                        // MMS becomes MessageSource.MMS and RCS becomes RCS_NOTIFICATION.
                        val source = runCatching {
                            MessageSource.valueOf(json.optString("source", messageType.toSource().name))
                        }.getOrDefault(messageType.toSource())
                        // The recipient and status columns are looked up with getColumnIndex
                        // rather than the throwing variant, so an absent column gives null and
                        // PENDING instead of an exception.
                        messages += HistoryMessage(
                            messageId = messageId,
                            senderDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("sender_device_id")),
                            receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow("received_at")),
                            timestampMillis = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_millis")),
                            sender = json.getString("sender"),
                            body = json.getString("body"),
                            recipientDeviceId = cursor.getColumnIndex("recipient_device_id")
                                .takeIf { it >= 0 && !cursor.isNull(it) }
                                ?.let { cursor.getString(it) },
                            deliveryStatus = cursor.getColumnIndex("delivery_status")
                                .let { if (it < 0) "PENDING" else cursor.getString(it) },
                            messageType = messageType,
                            subject = json.takeIf { it.has("subject") && !it.isNull("subject") }
                                ?.getString("subject"),
                            source = source,
                            sourceAppPackage = json.takeIf { it.has("sourceAppPackage") && !it.isNull("sourceAppPackage") }
                                ?.getString("sourceAppPackage"),
                        )
                    } finally {
                        // Both buffers are wiped even when JSON parsing or the HistoryMessage
                        // build throws.
                        content.fill(0)
                        encryptedPayload.fill(0)
                    }
                }
            }
        }
        return messages
    }

    /**
     * Decrypts the whole table to find one id, so it costs as much as list; returns null when no
     * row has that id.
     */
    @Synchronized
    fun get(messageId: String): HistoryMessage? =
        list().firstOrNull { it.messageId == messageId }

    /**
     * Inserts restored messages in one transaction, keeping their own received time, recipient and
     * status rather than the current time. Ids already present are left untouched, so merging the
     * same backup twice adds nothing, and an exception before setTransactionSuccessful rolls back
     * every row in the batch.
     */
    @Synchronized
    fun merge(messages: List<HistoryMessage>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            messages.forEach { message ->
                val messagePayload = JSONObject()
                    .put("sender", message.sender)
                    .put("body", message.body)
                    .put("messageType", message.messageType.name)
                    .put("source", message.source.name)
                    .put("sourceAppPackage", message.sourceAppPackage ?: JSONObject.NULL)
                    .put("subject", message.subject ?: JSONObject.NULL)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val encrypted = aead().encrypt(
                    messagePayload,
                    message.messageId.toByteArray(Charsets.UTF_8),
                )
                messagePayload.fill(0)
                val values = ContentValues().apply {
                    put("message_id", message.messageId)
                    put("sender_device_id", message.senderDeviceId)
                    put("received_at", message.receivedAt)
                    put("timestamp_millis", message.timestampMillis)
                    put("content", encrypted)
                    put("recipient_device_id", message.recipientDeviceId)
                    put("delivery_status", message.deliveryStatus)
                }
                // The insert result is not checked, so the caller cannot tell which messages were
                // new and which were skipped as duplicates.
                db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                encrypted.fill(0)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Accepts only these four statuses and throws IllegalArgumentException for any other before
     * touching the database; unlike manual resends, FAILED is not among them. Returns false when
     * no history row has the id.
     */
    @Synchronized
    fun updateStatus(messageId: String, status: String): Boolean {
        require(status in setOf("PENDING", "RELAYED", "DELIVERED", "NOT_FORWARDED"))
        val values = ContentValues().apply { put("delivery_status", status) }
        return writableDatabase.update(
            "history",
            values,
            "message_id = ?",
            arrayOf(messageId),
        ) > 0
    }

    /**
     * Removes only the history row; manual_resends rows that point at it through source_message_id
     * stay in place.
     */
    @Synchronized
    fun delete(messageId: String): Boolean =
        writableDatabase.delete("history", "message_id = ?", arrayOf(messageId)) > 0

    /**
     * Queues a message with every field pendingMessage needs to rebuild it, including its
     * timestamp, sender alternates and the three RCS presence flags, which stay JSON null when
     * unknown. A blank id is rejected because the id is both the row key and the associated data.
     * CONFLICT_REPLACE means saving the same id again overwrites the earlier entry.
     */
    @Synchronized
    fun savePendingMessage(message: Message): Boolean {
        require(message.messageId.isNotBlank()) { "messageId is required" }
        val json = JSONObject()
            .put("sender", message.sender)
            .put("body", message.text)
            .put("timestampMillis", message.timestampMillis)
            .put("messageType", message.messageType.name)
            .put("source", message.source.name)
            .put("subject", message.subject ?: JSONObject.NULL)
            .put("sourceAppPackage", message.sourceAppPackage ?: JSONObject.NULL)
            .put("senderAlternates", JSONArray(message.senderAlternates))
            .put("rcsSenderAddressPresent", message.rcsSenderAddressPresent ?: JSONObject.NULL)
            .put("rcsSenderDisplayNamePresent", message.rcsSenderDisplayNamePresent ?: JSONObject.NULL)
            .put("rcsConversationTitlePresent", message.rcsConversationTitlePresent ?: JSONObject.NULL)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = aead().encrypt(json, message.messageId.toByteArray(Charsets.UTF_8))
        json.fill(0)
        try {
            val values = ContentValues().apply {
                put("message_id", message.messageId)
                put("content", encrypted)
            }
            return writableDatabase.insertWithOnConflict(
                "pending_sms",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            ) != -1L
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Returns null when no pending row has the id. Fields are read with opt getters, so a missing
     * field yields an empty string, 0 or an empty list rather than an error.
     */
    @Synchronized
    fun pendingMessage(messageId: String): Message? =
        readableDatabase.query(
            "pending_sms",
            arrayOf("message_id", "content"),
            "message_id = ?",
            arrayOf(messageId),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val id = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
            val encrypted = cursor.getBlob(cursor.getColumnIndexOrThrow("content"))
            val json = aead().decrypt(encrypted, id.toByteArray(Charsets.UTF_8))
            try {
                val payload = JSONObject(String(json, Charsets.UTF_8))
                // Blank sender alternates are dropped on the way back, e.g. a stored list of "a"
                // and "" returns just "a".
                Message(
                    messageId = id,
                    messageType = runCatching {
                        MessageType.valueOf(payload.optString("messageType", MessageType.SMS.name))
                    }.getOrDefault(MessageType.SMS),
                    sender = payload.optString("sender"),
                    text = payload.optString("body"),
                    timestampMillis = payload.optLong("timestampMillis"),
                    // optString turns a stored JSON null into the text "null"
                    subject = payload.optString("subject")
                        .takeIf { it.isNotBlank() && !payload.isNull("subject") },
                    source = runCatching {
                        // Unlike list, the fallback here is always SMS, whatever the stored
                        // message type.
                        MessageSource.valueOf(payload.optString("source", MessageSource.SMS.name))
                    }.getOrDefault(MessageSource.SMS),
                    sourceAppPackage = payload.optString("sourceAppPackage")
                        .takeIf { it.isNotBlank() && !payload.isNull("sourceAppPackage") },
                    senderAlternates = payload.optJSONArray("senderAlternates")
                        ?.let { array ->
                            (0 until array.length()).mapNotNull { index ->
                                array.optString(index).takeIf { it.isNotBlank() }
                            }
                        }
                        .orEmpty(),
                    rcsSenderAddressPresent = payload.optNullableBoolean("rcsSenderAddressPresent"),
                    rcsSenderDisplayNamePresent =
                        payload.optNullableBoolean("rcsSenderDisplayNamePresent"),
                    rcsConversationTitlePresent =
                        payload.optNullableBoolean("rcsConversationTitlePresent"),
                )
            } finally {
                json.fill(0)
                encrypted.fill(0)
            }
        }

    /**
     * Returns queued ids in ascending text order without decrypting anything, so the queue can be
     * walked id by id with pendingMessage and removePendingMessage.
     */
    @Synchronized
    fun pendingMessageIds(): List<String> =
        readableDatabase.query(
            "pending_sms",
            arrayOf("message_id"),
            null,
            null,
            null,
            null,
            "message_id ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(cursor.getColumnIndexOrThrow("message_id")))
                }
            }
        }

    /**
     * Returns false when nothing was queued under the id.
     */
    @Synchronized
    fun removePendingMessage(messageId: String): Boolean =
        writableDatabase.delete("pending_sms", "message_id = ?", arrayOf(messageId)) > 0

    /**
     * Records one resend of a history message to one device under its own message id. Allowed
     * statuses include FAILED but not NOT_FORWARDED, the reverse of updateStatus. CONFLICT_REPLACE
     * overwrites a record with the same id and resets created_at to now.
     */
    @Synchronized
    fun recordManualResend(
        sourceMessageId: String,
        messageId: String,
        recipientDeviceId: String,
        status: String = "PENDING",
    ): Boolean {
        require(status in setOf("PENDING", "RELAYED", "DELIVERED", "FAILED"))
        val values = ContentValues().apply {
            put("message_id", messageId)
            put("source_message_id", sourceMessageId)
            put("recipient_device_id", recipientDeviceId)
            put("created_at", System.currentTimeMillis())
            put("status", status)
        }
        return writableDatabase.insertWithOnConflict(
            "manual_resends",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        ) != -1L
    }

    /**
     * Changes only the status, leaving created_at and the other columns as they were; returns
     * false for an unknown id.
     */
    @Synchronized
    fun updateManualResend(messageId: String, status: String): Boolean {
        require(status in setOf("PENDING", "RELAYED", "DELIVERED", "FAILED"))
        val values = ContentValues().apply { put("status", status) }
        return writableDatabase.update(
            "manual_resends",
            values,
            "message_id = ?",
            arrayOf(messageId),
        ) > 0
    }

    /**
     * Newest first by creation time; these rows hold no encrypted content, so nothing is
     * decrypted.
     */
    @Synchronized
    fun listManualResends(): List<ManualResendRecord> =
        readableDatabase.query(
            "manual_resends",
            null,
            null,
            null,
            null,
            null,
            "created_at DESC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toManualResendRecord())
            }
        }

    /**
     * Reads the whole table and filters in memory, keeping the newest-first order of
     * listManualResends.
     */
    @Synchronized
    fun listManualResendsForHistory(sourceMessageId: String): List<ManualResendRecord> =
        listManualResends().filter { it.sourceMessageId == sourceMessageId }

    /**
     * Uses getColumnIndexOrThrow, so the cursor must include every manual_resends column, as the
     * null projection in listManualResends provides.
     */
    private fun Cursor.toManualResendRecord(): ManualResendRecord =
        ManualResendRecord(
            sourceMessageId = getString(getColumnIndexOrThrow("source_message_id")),
            messageId = getString(getColumnIndexOrThrow("message_id")),
            recipientDeviceId = getString(getColumnIndexOrThrow("recipient_device_id")),
            createdAtMillis = getLong(getColumnIndexOrThrow("created_at")),
            status = getString(getColumnIndexOrThrow("status")),
        )

    /**
     * Creates the keystore key on first use and fetches it again on every call. If the alias ever
     * disappears a new key is generated, and no earlier row can be decrypted with it.
     */
    private fun aead(): Aead {
        if (!AndroidKeystore.hasKey(KEY_ALIAS)) {
            AndroidKeystore.generateNewAes256GcmKey(KEY_ALIAS)
        }
        return AndroidKeystore.getAead(KEY_ALIAS)
    }

    companion object {
        /**
         * Changing this alias has the same effect as losing the key: every row already stored
         * becomes unreadable.
         */
        private const val KEY_ALIAS = "alremex_sms_push_history_v1"
    }
}
