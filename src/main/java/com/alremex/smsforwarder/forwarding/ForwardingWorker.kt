/*
 * Runs one background attempt to forward a stored message to a paired device: it validates the job
 * id and retry budget, makes sure the local identity exists, and then hands off to processJob.
 * processJob reads the job from ForwardingJobRepository and reaches history, trust, encryption and
 * the relay only through ForwardingJobDependencies. It moves the job from PENDING to PROCESSING,
 * then to RELAYED or FAILED, or back to PENDING on transient errors. Each ProcessingResult maps
 * directly to a WorkManager Result, and enqueuers build the input with inputData and name the work
 * with uniqueWorkName for the same job id.
 */
package com.alremex.smsforwarder.forwarding

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.relay.RelayApiClient
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import com.alremex.smsforwarder.sms.Message
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID

class ForwardingWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    enum class ProcessingResult {
        COMPLETE,
        RETRY,
        FAILED,
    }

    override fun doWork(): Result {
        // A missing or non-canonical id fails immediately, before the repository is opened.
        val jobId = inputData.getString(INPUT_JOB_ID)?.takeIf(::isCanonicalUuid) ?: return Result.failure()
        val repository = ForwardingJobRepository(applicationContext)
        // A job that no longer exists, or has already finished, counts as success so WorkManager
        // stops rescheduling it.
        val record = repository.get(jobId) ?: return Result.success()
        if (record.status != ForwardingJobStatus.PENDING &&
            record.status != ForwardingJobStatus.PROCESSING) {
            return Result.success()
        }
        // runAttemptCount starts at 0, so runs 0 through 4 do real work and the sixth run (count
        // 5) only records retry_exhausted.
        if (runAttemptCount >= MAX_WORK_ATTEMPTS) {
            // A PENDING job is moved to PROCESSING before markFailed, the same order used on the
            // identity failure path below.
            if (record.status == ForwardingJobStatus.PENDING) {
                repository.markProcessing(jobId)
            }
            repository.markFailed(jobId, "retry_exhausted")
            return Result.failure()
        }

        val identityStore = DeviceIdentityStore(applicationContext)
        // The local identity must exist before anything can be encrypted.
        runCatching { identityStore.getOrCreate() }.getOrElse {
            repository.markProcessing(jobId)
            repository.markFailed(jobId, "encryption_failed")
            return Result.failure()
        }
        val dependencies = AndroidForwardingDependencies(applicationContext, identityStore)
        // processJob re-reads the job itself, so a status change since the check above is still
        // honoured.
        return when (processJob(
            repository = repository,
            dependencies = dependencies,
            jobId = jobId,
            diagnosticContext = applicationContext,
        )) {
            ProcessingResult.COMPLETE -> Result.success()
            ProcessingResult.RETRY -> Result.retry()
            ProcessingResult.FAILED -> Result.failure()
        }
    }

    companion object {
        /**
         * inputData and uniqueWorkName must be given the same job id, because doWork reads it back
         * under this key.
         */
        const val INPUT_JOB_ID = "jobId"
        const val MAX_WORK_ATTEMPTS = 5

        fun inputData(jobId: String): Data {
            return Data.Builder().putString(INPUT_JOB_ID, jobId).build()
        }

        fun uniqueWorkName(jobId: String): String {
            return "forwarding-job-$jobId"
        }

        /**
         * A null from any repository update is treated as another run having settled the job, so
         * the result is COMPLETE rather than an error.
         */
        internal fun processJob(
            repository: ForwardingJobRepository,
            dependencies: ForwardingJobDependencies,
            jobId: String,
            nowMillis: Long = System.currentTimeMillis(),
            diagnosticContext: Context? = null,
        ): ProcessingResult {
            val initial = repository.get(jobId) ?: return ProcessingResult.COMPLETE
            when (initial.status) {
                ForwardingJobStatus.RELAYED,
                ForwardingJobStatus.DELIVERED,
                ForwardingJobStatus.FAILED -> return ProcessingResult.COMPLETE
                ForwardingJobStatus.PENDING -> {
                    // If the job cannot be claimed as PROCESSING, this run stops without side
                    // effects.
                    repository.markProcessing(jobId, nowMillis) ?: return ProcessingResult.COMPLETE
                }
                ForwardingJobStatus.PROCESSING -> Unit
            }

            return try {
                // Re-read after claiming to pick up envelope fields saved by earlier attempts.
                val current = repository.get(jobId) ?: return ProcessingResult.COMPLETE
                val source = dependencies.history(current.historyMessageId)
                    ?: return fail(repository, jobId, "history_not_found", nowMillis)
                val recipient = dependencies.trustedDevice(current.recipientDeviceId)
                // The recipient must be trusted, have a canonical id, a non-blank key, and must
                // not be this device itself.
                if (recipient == null ||
                    !isCanonicalUuid(recipient.deviceId) ||
                    recipient.state != TrustState.TRUSTED ||
                    recipient.deviceId == dependencies.currentDeviceId ||
                    recipient.publicKey.isBlank()
                ) {
                    return fail(repository, jobId, "target_device_unavailable", nowMillis)
                }
                // A validator that throws and one that returns null both end in the same permanent
                // failure.
                val recipientPublicKey = runCatching {
                    dependencies.validatePublicKey(recipient)
                }.getOrElse {
                    return fail(repository, jobId, "target_device_unavailable", nowMillis)
                } ?: return fail(repository, jobId, "target_device_unavailable", nowMillis)
                // The message id is generated once and then reused on every retry, which lets the
                // relay report duplicate_message_id instead of delivering twice.
                val messageId = current.envelopeMessageId ?: UUID.randomUUID().toString()
                val persisted = repository.setEnvelopeMessageId(jobId, messageId)
                    ?: return ProcessingResult.COMPLETE
                // Protocol version 2 envelopes carry a persisted creation time so retries reuse it.
                val envelopeJob = if (persisted.envelopeProtocolVersion == 2) {
                    // Only the first run stores nowMillis. Later runs write the stored time back
                    // unchanged, so a job first tried at 1000 still sends 1000 when retried at
                    // 5000.
                    repository.setEnvelopeCreatedAtMillis(
                        jobId,
                        persisted.envelopeCreatedAtMillis ?: nowMillis,
                    ) ?: return ProcessingResult.COMPLETE
                } else {
                    persisted
                }

                // The template sees the original body, and only the copy passed to encrypt carries
                // the rendered text, so all other source fields are kept.
                val renderedBody = current.template.render(
                    Message(
                        source.messageId,
                        source.messageType,
                        source.sender,
                        source.body,
                        source.timestampMillis,
                        source.subject,
                        source.source,
                        source.sourceAppPackage,
                    )
                )
                val envelope = dependencies.encrypt(
                    source.copy(body = renderedBody),
                    recipient.deviceId,
                    recipientPublicKey,
                    checkNotNull(envelopeJob.envelopeMessageId),
                    envelopeJob.envelopeProtocolVersion,
                    envelopeJob.envelopeCreatedAtMillis ?: nowMillis,
                )
                // With a null diagnosticContext, no diagnostic entry is written.
                diagnosticContext?.let {
                    RelayDiagnosticStore.record(
                        it,
                        "source=AUTO_SMS workerEnvelopeProtocolVersion=${envelopeJob.envelopeProtocolVersion}",
                    )
                }
                dependencies.send(envelope)
                // If markRelayed fails the job stays PROCESSING, and the next run skips claiming
                // and sends again with the same message id.
                repository.markRelayed(jobId, nowMillis) ?: return ProcessingResult.RETRY
                ProcessingResult.COMPLETE
            } catch (exception: RelayApiClient.RelayApiException) {
                // The relay already holds this message id from an earlier attempt, so the send
                // counts as done.
                if (exception.status == 409 && exception.code == "duplicate_message_id") {
                    repository.markRelayed(jobId, nowMillis) ?: return ProcessingResult.RETRY
                    ProcessingResult.COMPLETE
                } else if (
                    // Timeouts, rate limits and server errors are transient.
                    exception.status == 408 ||
                    exception.status == 425 ||
                    exception.status == 429 ||
                    exception.status >= 500
                ) {
                    // Transient statuses put the job back to PENDING and let WorkManager back off.
                    retry(repository, jobId, nowMillis)
                } else {
                    fail(
                        repository,
                        jobId,
                        when (exception.status) {
                            401, 403 -> "relay_auth_failed"
                            else -> "relay_rejected"
                        },
                        nowMillis,
                    )
                }
            } catch (_: SocketTimeoutException) {
                // Network timeouts and other I/O errors are retried like transient relay statuses.
                retry(repository, jobId, nowMillis)
            } catch (_: IOException) {
                retry(repository, jobId, nowMillis)
            } catch (_: Exception) {
                // Any remaining exception, including one from encryption or rendering, fails the
                // job permanently.
                fail(repository, jobId, "encryption_failed", nowMillis)
            }
        }

        private fun retry(
            repository: ForwardingJobRepository,
            jobId: String,
            nowMillis: Long,
        ): ProcessingResult {
            // Resetting to PENDING means the next run claims the job again through markProcessing.
            repository.resetToPending(jobId, nowMillis, nowMillis)
            return ProcessingResult.RETRY
        }

        private fun fail(
            repository: ForwardingJobRepository,
            jobId: String,
            code: String,
            nowMillis: Long,
        ): ProcessingResult {
            repository.markFailed(jobId, code, nowMillis)
            return ProcessingResult.FAILED
        }

        /**
         * The round trip rejects forms UUID.fromString tolerates, such as uppercase hex, because
         * toString always prints lowercase.
         */
        private fun isCanonicalUuid(value: String): Boolean {
            return value.length == 36 &&
                runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
        }
    }
}
