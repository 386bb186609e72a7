/*
 * Stores SMS forwarding jobs as one versioned JSON document in a single storage slot and moves
 * each job through the SENDING, FAILED, SENT and UNKNOWN states. Every method that changes jobs
 * holds a lock shared by all instances while it reads the whole list, replaces or appends a job,
 * and writes the whole list back, so concurrent writers don't drop each other's changes. The plain
 * read methods take no lock and see the last written list. Part results are only recorded after
 * markSending has set the part count, because indexes at or above partCount are rejected. Error
 * text written by this class is null or one of a fixed set of codes.
 */
package com.alremex.smsforwarder.forwarding

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes its storage as a parameter, so the JSON handling and state rules can run against any
 * SmsForwardingJobStorage.
 */
class SmsForwardingJobRepository(
    private val storage: SmsForwardingJobStorage
) {
    /**
     * Backs the repository with SharedPreferences obtained from the application context.
     */
    constructor(context: Context) : this(PreferencesStorage(context.applicationContext))

    fun createIfAbsent(
        historyMessageId: String,
        phoneNumber: String,
        createdAtMillis: Long = System.currentTimeMillis(),
        subscriptionId: String? = null,
        template: ForwardingTemplate = ForwardingTemplate()
    ): SmsForwardingJob = synchronized(LOCK) {
        // Jobs match on message id, phone number and subscription together; template and
        // timestamps are ignored. An existing match is returned unchanged, and the first one in
        // stored order wins if createManual added duplicates.
        val existing = readJobs().firstOrNull {
            it.historyMessageId == historyMessageId &&
                it.phoneNumber == phoneNumber &&
                it.subscriptionId == subscriptionId
        }
        if (existing != null) return existing

        val job = SmsForwardingJob(
            historyMessageId = historyMessageId,
            phoneNumber = phoneNumber,
            subscriptionId = subscriptionId,
            template = template,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = createdAtMillis
        )
        // The list is read again inside the same lock, so nothing written since the lookup is
        // lost. A false result from storage becomes an IllegalStateException.
        check(writeJobs(readJobs() + job)) { "sms forwarding job could not be saved" }
        job
    }

    /**
     * Always appends a new job, even when one for the same message, number and subscription
     * already exists.
     */
    fun createManual(
        historyMessageId: String,
        phoneNumber: String,
        createdAtMillis: Long = System.currentTimeMillis(),
        subscriptionId: String? = null,
        template: ForwardingTemplate = ForwardingTemplate()
    ): SmsForwardingJob {
        val job = SmsForwardingJob(
            historyMessageId = historyMessageId,
            phoneNumber = phoneNumber,
            subscriptionId = subscriptionId,
            template = template,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = createdAtMillis
        )
        // Only the read, append and write need the lock; the job is built before it is taken.
        synchronized(LOCK) { check(writeJobs(readJobs() + job)) { "sms forwarding job could not be saved" } }
        return job
    }

    /**
     * Reads without the lock; a stored document that fails to parse or has the wrong version
     * throws instead of returning null.
     */
    fun get(jobId: String): SmsForwardingJob? {
        return readJobs().firstOrNull { it.jobId == jobId }
    }

    fun allJobs(): List<SmsForwardingJob> {
        return readJobs()
    }

    /**
     * sortedBy is stable, so jobs with equal creation times keep their stored order.
     */
    fun getJobsForHistory(historyMessageId: String): List<SmsForwardingJob> {
        return readJobs()
            .filter { it.historyMessageId == historyMessageId }
            .sortedBy { it.createdAtMillis }
    }

    /**
     * Returns null and writes nothing when the job is missing or not PENDING. Each accepted call
     * adds one to attemptCount and replaces partCount.
     */
    fun markSending(jobId: String, partCount: Int, nowMillis: Long = System.currentTimeMillis()): SmsForwardingJob? {
        return update(jobId) { job ->
            if (job.status != SmsForwardingJobStatus.PENDING) {
                return@update null
            }
            job.copy(
                status = SmsForwardingJobStatus.SENDING,
                attemptCount = job.attemptCount + 1,
                updatedAtMillis = nowMillis,
                partCount = partCount,
                lastError = null
            )
        }
    }

    fun markPartResult(
        jobId: String,
        partIndex: Int,
        success: Boolean,
        error: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): SmsForwardingJob? {
        // Same as recordPartResult, minus the accepted and duplicate flags.
        return recordPartResult(jobId, partIndex, success, error, nowMillis).job
    }

    fun recordPartResult(
        jobId: String,
        partIndex: Int,
        success: Boolean,
        error: String? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): PartResult = synchronized(LOCK) {
        val jobs = readJobs().toMutableList()
        val index = jobs.indexOfFirst { it.jobId == jobId }
        // An unknown job id yields a result with no job.
        if (index < 0) return PartResult(null, accepted = false, duplicate = false)
        val job = jobs[index]
        // With partCount 3, only indexes 0, 1 and 2 pass; index 3, or any index while partCount is
        // still 0, is rejected.
        if (partIndex !in 0 until job.partCount) {
            return PartResult(job, accepted = false, duplicate = false)
        }
        // A second report for a part already marked sent or failed is flagged as a duplicate and
        // not written.
        if (partIndex in job.sentPartIndexes || partIndex in job.failedPartIndexes) {
            return PartResult(job, accepted = false, duplicate = true)
        }
        // A job already failed by an earlier part still records results of the remaining parts.
        val isTerminalResultRace = job.status == SmsForwardingJobStatus.FAILED && job.failedPartIndexes.isNotEmpty()
        // Apart from the failure case above, results are only taken while the job is SENDING.
        if (job.status != SmsForwardingJobStatus.SENDING && !isTerminalResultRace) {
            return PartResult(job, accepted = false, duplicate = false)
        }

        val sentParts = job.sentPartIndexes.toMutableSet()
        val failedParts = job.failedPartIndexes.toMutableSet()
        if (success) {
            sentParts += partIndex
        } else {
            failedParts += partIndex
        }
        // Any failed part makes the job FAILED, even if other parts later succeed. With partCount
        // 3 and sent {0, 1}, a success for part 2 gives SENT, and a failure gives FAILED. A
        // success keeps the previous lastError.
        val updated = job.copy(
            status = when {
                failedParts.isNotEmpty() -> SmsForwardingJobStatus.FAILED
                sentParts.size >= job.partCount -> SmsForwardingJobStatus.SENT
                else -> SmsForwardingJobStatus.SENDING
            },
            updatedAtMillis = nowMillis,
            sentPartIndexes = sentParts,
            failedPartIndexes = failedParts,
            lastError = if (success) job.lastError else safeError(error ?: "sms_send_failed")
        )
        jobs[index] = updated
        check(writeJobs(jobs)) { "sms forwarding job could not be saved" }
        PartResult(updated, accepted = true, duplicate = false)
    }

    /**
     * Only a SENDING job can become UNKNOWN; any other state returns null with no write.
     */
    fun markUnknown(jobId: String, nowMillis: Long = System.currentTimeMillis()): SmsForwardingJob? {
        return update(jobId) { job ->
            if (job.status != SmsForwardingJobStatus.SENDING) {
                return@update null
            }
            job.copy(
                status = SmsForwardingJobStatus.UNKNOWN,
                updatedAtMillis = nowMillis,
                lastError = "SMS_SEND_TIMEOUT"
            )
        }
    }

    fun markStaleSendingAsUnknown(
        nowMillis: Long = System.currentTimeMillis(),
        timeoutMillis: Long = UNKNOWN_AFTER_MILLIS
    ): List<SmsForwardingJob> = synchronized(LOCK) {
        val jobs = readJobs().toMutableList()
        val changed = mutableListOf<SmsForwardingJob>()
        jobs.indices.forEach { index ->
            val job = jobs[index]
            // A job becomes UNKNOWN once it has stayed SENDING for at least the timeout. With
            // updatedAtMillis 1000, nowMillis 301000 and the default 300000, the gap is exactly
            // 300000 and the job is changed.
            if (job.status == SmsForwardingJobStatus.SENDING && nowMillis - job.updatedAtMillis >= timeoutMillis) {
                val unknown = job.copy(
                    status = SmsForwardingJobStatus.UNKNOWN,
                    updatedAtMillis = nowMillis,
                    lastError = "SMS_SEND_TIMEOUT"
                )
                jobs[index] = unknown
                changed += unknown
            }
        }
        // Storage is rewritten only when at least one job changed.
        if (changed.isNotEmpty()) check(writeJobs(jobs)) { "sms forwarding job could not be saved" }
        changed
    }

    /**
     * Only PENDING or SENDING jobs can fail; the message is reduced to a known code.
     */
    fun markFailed(jobId: String, error: String, nowMillis: Long = System.currentTimeMillis()): SmsForwardingJob? {
        return update(jobId) { job ->
            if (
                job.status != SmsForwardingJobStatus.PENDING &&
                job.status != SmsForwardingJobStatus.SENDING
            ) {
                return@update null
            }
            job.copy(
                status = SmsForwardingJobStatus.FAILED,
                updatedAtMillis = nowMillis,
                lastError = safeError(error)
            )
        }
    }

    /**
     * Shared read, modify and write step for single-job changes. A transform that returns null
     * leaves storage untouched and makes the call return null.
     */
    private fun update(
        jobId: String,
        transform: (SmsForwardingJob) -> SmsForwardingJob?
    ): SmsForwardingJob? = synchronized(LOCK) {
        val jobs = readJobs().toMutableList()
        val index = jobs.indexOfFirst { it.jobId == jobId }
        if (index < 0) return null
        val updated = transform(jobs[index]) ?: return null
        jobs[index] = updated
        check(writeJobs(jobs)) { "sms forwarding job could not be saved" }
        updated
    }

    private fun readJobs(): List<SmsForwardingJob> {
        // Nothing stored yet means no jobs.
        val raw = storage.read() ?: return emptyList()
        val root = JSONObject(raw)
        // A missing version reads as -1 and fails as well, with an IllegalArgumentException.
        require(root.optInt("version", -1) == STORAGE_VERSION) { "unsupported sms job version" }
        // A document without the jobs array is treated as an empty list.
        val array = root.optJSONArray(KEY) ?: JSONArray()
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    /**
     * Rewrites the entire list and returns the storage result, which callers turn into an
     * exception when false.
     */
    private fun writeJobs(jobs: List<SmsForwardingJob>): Boolean {
        val root = JSONObject()
            .put("version", STORAGE_VERSION)
        val array = JSONArray()
        jobs.forEach { array.put(toJson(it)) }
        root.put(KEY, array)
        return storage.write(root.toString())
    }

    /**
     * Null fields are written as JSONObject.NULL so the keys are always present for fromJson.
     */
    private fun toJson(job: SmsForwardingJob): JSONObject {
        return JSONObject()
            .put("jobId", job.jobId)
            .put("historyMessageId", job.historyMessageId)
            .put("phoneNumber", job.phoneNumber)
            .put("subscriptionId", job.subscriptionId ?: JSONObject.NULL)
            .put(
                "template",
                JSONObject()
                    .put("mode", job.template.mode.name)
                    .put("prefix", job.template.prefix)
                    .put("suffix", job.template.suffix)
                    .put("replacement", job.template.replacement)
                    .put("custom", job.template.custom)
            )
            .put("status", job.status.name)
            .put("attemptCount", job.attemptCount)
            .put("createdAtMillis", job.createdAtMillis)
            .put("updatedAtMillis", job.updatedAtMillis)
            .put("partCount", job.partCount)
            .put("sentPartIndexes", JSONArray(job.sentPartIndexes.toList()))
            .put("failedPartIndexes", JSONArray(job.failedPartIndexes.toList()))
            .put("lastError", job.lastError ?: JSONObject.NULL)
    }

    /**
     * Missing required keys or an unknown status name throw. Optional parts fall back: an absent
     * or null subscription gives null, a missing template gives the default, an unknown template
     * mode gives ORIGINAL, and a missing partCount gives 0.
     */
    private fun fromJson(value: JSONObject): SmsForwardingJob {
        return SmsForwardingJob(
            jobId = value.getString("jobId"),
            historyMessageId = value.getString("historyMessageId"),
            phoneNumber = value.getString("phoneNumber"),
            subscriptionId = if (value.has("subscriptionId") && !value.isNull("subscriptionId")) {
                value.getString("subscriptionId")
            } else {
                null
            },
            template = value.optJSONObject("template")?.let {
                ForwardingTemplate(
                    mode = runCatching { ForwardingTemplateMode.valueOf(it.optString("mode", ForwardingTemplateMode.ORIGINAL.name)) }
                        .getOrDefault(ForwardingTemplateMode.ORIGINAL),
                    prefix = it.optString("prefix"),
                    suffix = it.optString("suffix"),
                    replacement = it.optString("replacement"),
                    custom = it.optString("custom")
                )
            } ?: ForwardingTemplate(),
            status = SmsForwardingJobStatus.valueOf(value.getString("status")),
            attemptCount = value.getInt("attemptCount"),
            createdAtMillis = value.getLong("createdAtMillis"),
            updatedAtMillis = value.getLong("updatedAtMillis"),
            partCount = value.optInt("partCount", 0),
            sentPartIndexes = value.optJSONArray("sentPartIndexes").toIntSet(),
            failedPartIndexes = value.optJSONArray("failedPartIndexes").toIntSet(),
            lastError = value.takeIf { !it.isNull("lastError") }?.getString("lastError")
        )
    }

    /**
     * optInt gives 0 for entries that are not numbers, and repeated indexes collapse in the set.
     */
    private fun JSONArray?.toIntSet(): Set<Int> {
        if (this == null) return emptySet()
        return (0 until length()).map { optInt(it) }.toSet()
    }

    /**
     * Any text outside SAFE_ERRORS is stored as sms_send_failed, so free-form exception text never
     * reaches storage.
     */
    private fun safeError(value: String): String {
        return value.takeIf { it in SAFE_ERRORS } ?: "sms_send_failed"
    }

    /**
     * job is null only when the id was not found; accepted means the result was written; duplicate
     * means the part was already recorded.
     */
    data class PartResult(
        val job: SmsForwardingJob?,
        val accepted: Boolean,
        val duplicate: Boolean
    )

    companion object {
        private const val PREFERENCES = "sms_forwarding_jobs"
        /**
         * Used both as the preferences key and as the JSON field that holds the job array.
         */
        private const val KEY = "jobs"
        private const val STORAGE_VERSION = 1
        // Every instance reads and rewrites the same stored list, so one lock serves them all.
        private val LOCK = Any()
        /**
         * Five minutes, 300000 milliseconds.
         */
        const val UNKNOWN_AFTER_MILLIS = 5 * 60 * 1000L
        /**
         * The only error codes safeError lets through unchanged.
         */
        private val SAFE_ERRORS = setOf(
            "permission_required",
            "sms_send_failed",
            "sms_service_unavailable",
            "history_not_found",
            "subscription_required",
            "SEND_SMS_PERMISSION_DENIED",
            "NO_ACTIVE_SUBSCRIPTION",
            "DEFAULT_SMS_SUBSCRIPTION_UNAVAILABLE",
            "SMS_SEND_API_EXCEPTION",
            "SMS_SENT_RESULT_FAILURE",
            "SMS_DELIVERY_FAILURE",
            "SMS_SEND_TIMEOUT",
            "SMS_EMPTY_MESSAGE",
            "SMS_HISTORY_NOT_FOUND",
            "SMS_HISTORY_READ_FAILED",
            "SMS_TEMPLATE_RENDER_FAILED",
            "SMS_SUBSCRIPTION_EXCEPTION",
            "SMS_JOB_STATE_WRITE_FAILED",
            "SMS_WORKER_INPUT_MISSING",
            "SMS_WORKER_EXCEPTION",
            "SMS_JOB_STATE_TRANSITION_FAILED",
            "loop_guard_reciprocal",
            "loop_guard_repeat",
            "automation_paused"
        )
    }

    private class PreferencesStorage(context: Context) : SmsForwardingJobStorage {
        private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        override fun read(): String? = preferences.getString(KEY, null)
        /**
         * commit writes synchronously and reports whether the write succeeded, which is what
         * writeJobs returns.
         */
        override fun write(value: String): Boolean = preferences.edit().putString(KEY, value).commit()
    }
}
