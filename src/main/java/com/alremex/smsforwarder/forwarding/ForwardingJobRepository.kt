/*
 * Keeps forwarding jobs as one versioned JSON document in a storage backend and moves each job
 * through its status lifecycle. Every read parses the whole document, and every change rewrites it
 * in full. Create, delete and each status change hold one shared lock across the read and the
 * write. Status changes go through update, which returns null and writes nothing when the job is
 * missing or its current status does not allow the move. A failed save on create or update throws
 * IllegalStateException.
 */
package com.alremex.smsforwarder.forwarding

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * The internal constructor accepts any ForwardingJobStorage, so code in this module can supply a
 * backend other than SharedPreferences.
 */
class ForwardingJobRepository internal constructor(
    private val storage: ForwardingJobStorage
) {
    /**
     * The application context is used so the repository does not keep an Activity or other
     * short-lived context alive.
     */
    constructor(context: Context) : this(
        PreferencesStorage(context.applicationContext)
    )

    fun create(
        historyMessageId: String,
        recipientDeviceId: String,
        createdAtMillis: Long = System.currentTimeMillis(),
        nextAttemptAtMillis: Long = createdAtMillis,
        envelopeProtocolVersion: Int = 1,
        template: ForwardingTemplate = ForwardingTemplate()
    ): ForwardingJob {
        require(historyMessageId.isNotBlank()) { "historyMessageId is required" }
        require(recipientDeviceId.isNotBlank()) { "recipientDeviceId is required" }
        val job = ForwardingJob(
            historyMessageId = historyMessageId,
            recipientDeviceId = recipientDeviceId,
            template = template,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = createdAtMillis,
            nextAttemptAtMillis = nextAttemptAtMillis,
            envelopeProtocolVersion = envelopeProtocolVersion
        )
        // If the read and the write were not under one lock, two concurrent writers could each
        // start from the same list, and one job would be lost.
        synchronized(LOCK) {
            val jobs = readJobs().toMutableList()
            jobs += job
            // When the commit returns false, check throws, so the caller never gets back a job
            // that was not saved.
            check(writeJobs(jobs)) { "forwarding job could not be saved" }
        }
        return job
    }

    /**
     * This is a linear scan over a freshly parsed list and returns null when no job has that id.
     */
    fun get(jobId: String): ForwardingJob? = readJobs().firstOrNull { it.jobId == jobId }

    fun allJobs(): List<ForwardingJob> = readJobs()

    fun clearAll(): Boolean = synchronized(LOCK) { writeJobs(emptyList()) }

    /**
     * Jobs due earliest come first, and ties go to the older job. For example, due times 500
     * (created 20), 500 (created 10) and 300 come out as 300, then 500/10, then 500/20.
     */
    fun getPendingJobs(): List<ForwardingJob> = readJobs()
        .filter { it.status == ForwardingJobStatus.PENDING }
        .sortedWith(compareBy<ForwardingJob> { it.nextAttemptAtMillis }.thenBy { it.createdAtMillis })

    fun getJobsForHistory(historyMessageId: String): List<ForwardingJob> = readJobs()
        .filter { it.historyMessageId == historyMessageId }
        .sortedBy { it.createdAtMillis }

    /**
     * Only PENDING moves to PROCESSING. The attempt is counted here, so attemptCount equals the
     * number of times the job was claimed, and the previous error is cleared. Any other status
     * yields null.
     */
    fun markProcessing(jobId: String, updatedAtMillis: Long = System.currentTimeMillis()): ForwardingJob? =
        update(jobId) { job ->
            if (job.status != ForwardingJobStatus.PENDING) {
                null
            } else {
                job.copy(
                    status = ForwardingJobStatus.PROCESSING,
                    attemptCount = job.attemptCount + 1,
                    updatedAtMillis = updatedAtMillis,
                    lastError = null
                )
            }
        }

    /**
     * The first value wins. Once an id is set, later calls keep it and still return the job, so
     * repeating the call changes nothing.
     */
    fun setEnvelopeMessageId(jobId: String, messageId: String): ForwardingJob? {
        require(messageId.isNotBlank()) { "messageId is required" }
        return update(jobId) { job ->
            job.copy(envelopeMessageId = job.envelopeMessageId ?: messageId)
        }
    }

    /**
     * As with the message id, an existing timestamp is kept. The require rejects negative input
     * even when a value is already stored.
     */
    fun setEnvelopeCreatedAtMillis(jobId: String, createdAtMillis: Long): ForwardingJob? {
        require(createdAtMillis >= 0L) { "envelope timestamp must not be negative" }
        return update(jobId) { job ->
            job.copy(envelopeCreatedAtMillis = job.envelopeCreatedAtMillis ?: createdAtMillis)
        }
    }

    /**
     * Only PROCESSING moves to RELAYED.
     */
    fun markRelayed(jobId: String, updatedAtMillis: Long = System.currentTimeMillis()): ForwardingJob? =
        update(jobId) { job ->
            if (job.status != ForwardingJobStatus.PROCESSING) {
                null
            } else {
                job.copy(status = ForwardingJobStatus.RELAYED, updatedAtMillis = updatedAtMillis, lastError = null)
            }
        }

    /**
     * Only RELAYED moves to DELIVERED, so a delivery reported before the relay step yields null.
     */
    fun markDelivered(jobId: String, updatedAtMillis: Long = System.currentTimeMillis()): ForwardingJob? =
        update(jobId) { job ->
            if (job.status != ForwardingJobStatus.RELAYED) {
                null
            } else {
                job.copy(status = ForwardingJobStatus.DELIVERED, updatedAtMillis = updatedAtMillis, lastError = null)
            }
        }

    /**
     * Only PROCESSING jobs can fail. attemptCount stays as markProcessing left it.
     */
    fun markFailed(
        jobId: String,
        errorCode: String = "forwarding_failed",
        updatedAtMillis: Long = System.currentTimeMillis()
    ): ForwardingJob? = update(jobId) { job ->
        if (job.status != ForwardingJobStatus.PROCESSING) {
            null
        } else {
            job.copy(
                status = ForwardingJobStatus.FAILED,
                updatedAtMillis = updatedAtMillis,
                lastError = safeErrorCode(errorCode)
            )
        }
    }

    /**
     * This is the retry path: both PROCESSING and FAILED jobs go back to PENDING with a new due
     * time. Unlike the other transitions, lastError is kept here until the next markProcessing
     * clears it.
     */
    fun resetToPending(
        jobId: String,
        nextAttemptAtMillis: Long = System.currentTimeMillis(),
        updatedAtMillis: Long = System.currentTimeMillis()
    ): ForwardingJob? = update(jobId) { job ->
        if (job.status != ForwardingJobStatus.PROCESSING && job.status != ForwardingJobStatus.FAILED) {
            null
        } else {
            job.copy(
                status = ForwardingJobStatus.PENDING,
                updatedAtMillis = updatedAtMillis,
                nextAttemptAtMillis = nextAttemptAtMillis
            )
        }
    }

    /**
     * When no job matches, this returns false without writing. Otherwise it returns the result of
     * the storage write.
     */
    fun delete(jobId: String): Boolean = synchronized(LOCK) {
        val jobs = readJobs()
        if (jobs.any { it.jobId == jobId }) {
            writeJobs(jobs.filterNot { it.jobId == jobId })
        } else {
            false
        }
    }

    /**
     * This is the shared read-modify-write. The transform returns null to reject a change, and
     * both early returns leave storage untouched. Because synchronized is inline, return null
     * exits update itself.
     */
    private fun update(jobId: String, transform: (ForwardingJob) -> ForwardingJob?): ForwardingJob? = synchronized(LOCK) {
        val jobs = readJobs().toMutableList()
        val index = jobs.indexOfFirst { it.jobId == jobId }
        if (index < 0) return null

        val updated = transform(jobs[index]) ?: return null
        jobs[index] = updated
        check(writeJobs(jobs)) { "forwarding job could not be saved" }
        updated
    }

    /**
     * With no stored payload there are no jobs. A missing or different version makes require throw
     * IllegalArgumentException, and malformed JSON throws JSONException, so every call on that
     * data fails instead of misreading it.
     */
    private fun readJobs(): List<ForwardingJob> {
        val payload = storage.read() ?: return emptyList()
        val root = JSONObject(payload)
        require(root.optInt("version", -1) == STORAGE_VERSION) {
            "unsupported forwarding job version"
        }
        // A missing jobs array counts as an empty list.
        val array = root.optJSONArray("jobs") ?: JSONArray()
        return List(array.length()) { index -> array.getJSONObject(index).toForwardingJob() }
    }

    /**
     * The whole list is serialized together with the version marker, and the result is whatever
     * storage.write reports.
     */
    private fun writeJobs(jobs: List<ForwardingJob>): Boolean {
        val root = JSONObject()
            .put("version", STORAGE_VERSION)
            .put("jobs", JSONArray().also { array ->
                jobs.forEach { array.put(it.toJson()) }
            })
        return storage.write(root.toString())
    }

    /**
     * Null fields are written as JSONObject.NULL, so their keys exist and isNull recognizes them
     * when the job is read back.
     */
    private fun ForwardingJob.toJson(): JSONObject = JSONObject()
        .put("jobId", jobId)
        .put("historyMessageId", historyMessageId)
        .put("recipientDeviceId", recipientDeviceId)
        .put("template", template.toJson())
        .put("status", status.name)
        .put("attemptCount", attemptCount)
        .put("createdAtMillis", createdAtMillis)
        .put("updatedAtMillis", updatedAtMillis)
        .put("nextAttemptAtMillis", nextAttemptAtMillis)
        .put("lastError", lastError ?: JSONObject.NULL)
        .put("envelopeMessageId", envelopeMessageId ?: JSONObject.NULL)
        .put("envelopeProtocolVersion", envelopeProtocolVersion)
        .put("envelopeCreatedAtMillis", envelopeCreatedAtMillis ?: JSONObject.NULL)

    /**
     * Core fields are strict: a missing key or an unknown status name throws and fails the whole
     * read. Nullable fields read as null whether the key is absent or JSON null. The template and
     * protocol version fall back to defaults.
     */
    private fun JSONObject.toForwardingJob(): ForwardingJob = ForwardingJob(
        jobId = getString("jobId"),
        historyMessageId = getString("historyMessageId"),
        recipientDeviceId = getString("recipientDeviceId"),
        template = optJSONObject("template")?.toForwardingTemplate() ?: ForwardingTemplate(),
        status = ForwardingJobStatus.valueOf(getString("status")),
        attemptCount = getInt("attemptCount"),
        createdAtMillis = getLong("createdAtMillis"),
        updatedAtMillis = getLong("updatedAtMillis"),
        nextAttemptAtMillis = getLong("nextAttemptAtMillis"),
        lastError = if (isNull("lastError")) null else getString("lastError"),
        envelopeMessageId = if (isNull("envelopeMessageId")) null else getString("envelopeMessageId"),
        envelopeProtocolVersion = optInt("envelopeProtocolVersion", 1),
        envelopeCreatedAtMillis = if (isNull("envelopeCreatedAtMillis")) null else getLong("envelopeCreatedAtMillis")
    )

    // Only known error codes are stored; anything else collapses to the generic code.
    private fun safeErrorCode(value: String): String =
        if (value in SAFE_ERROR_CODES) value else "forwarding_failed"

    private fun ForwardingTemplate.toJson(): JSONObject = JSONObject()
        .put("mode", mode.name)
        .put("prefix", prefix)
        .put("suffix", suffix)
        .put("replacement", replacement)
        .put("custom", custom)

    /**
     * A missing or unknown mode falls back to ORIGINAL instead of throwing, and missing text
     * fields become empty strings through optString.
     */
    private fun JSONObject.toForwardingTemplate(): ForwardingTemplate = ForwardingTemplate(
        mode = runCatching {
            ForwardingTemplateMode.valueOf(optString("mode", ForwardingTemplateMode.ORIGINAL.name))
        }.getOrDefault(ForwardingTemplateMode.ORIGINAL),
        prefix = optString("prefix"),
        suffix = optString("suffix"),
        replacement = optString("replacement"),
        custom = optString("custom")
    )

    /**
     * This is the default backend: one string under a fixed key in a private preferences file.
     */
    private class PreferencesStorage(
        context: Context
    ) : ForwardingJobStorage {
        private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        override fun read(): String? = preferences.getString(KEY, null)

        // commit writes synchronously and reports success, and writeJobs passes that result up to
        // the check calls.
        override fun write(value: String): Boolean = preferences.edit().putString(KEY, value).commit()
    }

    companion object {
        private const val PREFERENCES = "forwarding_jobs"
        private const val KEY = "jobs"
        /**
         * Written into every document and required to match on every read.
         */
        private const val STORAGE_VERSION = 1
        // Every instance reads and rewrites the same stored list, so one lock serves them all.
        private val LOCK = Any()
        private val SAFE_ERROR_CODES = setOf(
            "forwarding_failed",
            "relay_auth_failed",
            "relay_network_error",
            "encryption_failed",
            "recipient_unavailable",
            "worker_not_connected",
            "history_not_found",
            "target_device_unavailable",
            "relay_rejected",
            "retry_exhausted",
            "duplicate_message_id"
        )
    }
}
