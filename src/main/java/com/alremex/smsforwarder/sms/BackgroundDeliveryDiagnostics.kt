/*
 * Builds a diagnostic snapshot of background message delivery from stored push and SMS forwarding
 * jobs, notification-listener and MMS monitor state, and several system settings. snapshot is the
 * only entry point. It loads both job repositories, counts jobs per status, and derives the oldest
 * active job age, the latest error and the latest update time. It then calls the private helpers
 * for receiver, notification-access, battery and WorkManager state. Each helper catches its own
 * exceptions and returns a fixed label, so one failing check does not abort the snapshot.
 */
package com.alremex.smsforwarder.sms

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.ForwardingJobStatus
import com.alremex.smsforwarder.forwarding.SmsForwardingJob
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus
import java.util.concurrent.TimeUnit

/**
 * 로컬 저장 작업 상태와 시스템 설정 상태를 읽어 백그라운드 전달 진단 스냅샷을 만듭니다.
 */
object BackgroundDeliveryDiagnostics {
    /**
     * Every field is computed on each call from current storage and system state, and nothing is
     * cached between calls.
     */
    fun snapshot(context: Context): BackgroundDeliverySnapshot {
        val app = context.applicationContext
        // A failed repository read becomes an empty list, so the snapshot shows zero jobs of that
        // kind instead of throwing.
        val forwardingJobs = runCatching { ForwardingJobRepository(app).allJobs() }.getOrDefault(emptyList())
        val smsJobs = runCatching { SmsForwardingJobRepository(app).allJobs() }.getOrDefault(emptyList())
        val rcsState = NotificationListenerStateStore.read(app)
        val mmsState = MmsProviderMonitor.status(app)

        val pushPending = forwardingJobs.count { it.status == ForwardingJobStatus.PENDING }
        val pushProcessing = forwardingJobs.count { it.status == ForwardingJobStatus.PROCESSING }
        val smsPending = smsJobs.count { it.status == SmsForwardingJobStatus.PENDING }
        val smsSending = smsJobs.count { it.status == SmsForwardingJobStatus.SENDING }
        val smsUnknown = smsJobs.count { it.status == SmsForwardingJobStatus.UNKNOWN }
        val smsSent = smsJobs.count { it.status == SmsForwardingJobStatus.SENT }
        val smsFailed = smsJobs.count { it.status == SmsForwardingJobStatus.FAILED }

        // Earliest creation time among active jobs of both kinds, meaning push PENDING/PROCESSING
        // and SMS PENDING/SENDING; this is null when no job is active.
        val activeJobCreatedAt = (
            forwardingJobs
                .filter { it.status == ForwardingJobStatus.PENDING || it.status == ForwardingJobStatus.PROCESSING }
                .map { it.createdAtMillis } +
                smsJobs
                    .filter { it.status == SmsForwardingJobStatus.PENDING || it.status == SmsForwardingJobStatus.SENDING }
                    .map { it.createdAtMillis }
            ).minOrNull()
        // Clamped at zero so a clock earlier than the stored time never gives a negative age; for
        // example, created at 1000 and read at 800 gives 0, not -200.
        val oldestPendingAge = activeJobCreatedAt?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) }

        // Picks the error with the latest timestamp across push jobs, SMS jobs and the last MMS
        // scan. For example, a push error updated at 5000 and an MMS error scanned at 7000 give
        // the MMS code. On a tie, maxByOrNull keeps the first in list order.
        val recentError = (
            forwardingJobs.mapNotNull { job -> job.lastError?.let { error -> error to job.updatedAtMillis } } +
                smsJobs.mapNotNull { job -> job.lastError?.let { error -> error to job.updatedAtMillis } } +
                listOfNotNull(mmsState.lastErrorCode?.let { error -> error to mmsState.lastScanAtMillis })
            )
            .maxByOrNull { (_, timestamp) -> timestamp }
            ?.first ?: "없음"
        // Falls back to 0L when neither repository has any job.
        val lastJobUpdatedAt = (
            forwardingJobs.map { it.updatedAtMillis } +
                smsJobs.map { it.updatedAtMillis }
            ).maxOrNull() ?: 0L

        return BackgroundDeliverySnapshot(
            smsReceiverRegistered = receiverState(app),
            rcsNotificationAccess = notificationAccessState(app),
            rcsListenerConnected = when (rcsState.connected) {
                true -> "연결됨"
                false -> "연결 끊김"
                null -> "확인 불가"
            },
            lastRcsReceivedAtMillis = rcsState.lastRcsReceivedAtMillis,
            lastForwardingAtMillis = lastJobUpdatedAt,
            pendingForwardingJobs = pushPending + pushProcessing + smsPending + smsSending,
            retryingForwardingJobs = forwardingJobs.count { it.status == ForwardingJobStatus.PENDING && it.attemptCount > 0 } +
                smsJobs.count { it.status == SmsForwardingJobStatus.PENDING && it.attemptCount > 0 },
            pushPendingJobs = pushPending,
            pushProcessingJobs = pushProcessing,
            smsPendingJobs = smsPending,
            smsSendingJobs = smsSending,
            smsUnknownJobs = smsUnknown,
            smsSentJobs = smsSent,
            smsFailedJobs = smsFailed,
            smsWorkSummary = smsWorkSummary(app, smsJobs),
            oldestIncompleteAgeMillis = oldestPendingAge,
            mmsObserver = when (mmsState.observerRegistered) {
                true -> "등록됨 (현재 프로세스)"
                false -> "미등록 또는 확인 불가"
            },
            batteryOptimization = batteryOptimizationState(app),
            lastWorkerFailureCode = recentError,
        )
    }

    /**
     * Reports, for each active SMS job, the state of its unique WorkManager work as one summary
     * line of per-state counts and failure codes.
     */
    private fun smsWorkSummary(context: Context, jobs: List<SmsForwardingJob>): String {
        val activeJobs = jobs.filter {
            it.status == SmsForwardingJobStatus.PENDING || it.status == SmsForwardingJobStatus.SENDING
        }
        if (activeJobs.isEmpty()) return "추적할 PENDING/SENDING 작업 없음"
        // The per-job future lookups below block, so on the main thread this returns a label
        // instead of querying.
        if (Looper.myLooper() == Looper.getMainLooper()) return "확인 불가 (메인 스레드)"

        // Pre-seeded with all six WorkInfo states so the getValue calls here and in the output
        // never find a key missing, and unseen states print as 0.
        val stateCounts = mutableMapOf(
            WorkInfo.State.ENQUEUED to 0,
            WorkInfo.State.RUNNING to 0,
            WorkInfo.State.BLOCKED to 0,
            WorkInfo.State.SUCCEEDED to 0,
            WorkInfo.State.FAILED to 0,
            WorkInfo.State.CANCELLED to 0,
        )
        var missing = 0
        var queryFailed = 0
        val failureCodeCounts = mutableMapOf<String, Int>()
        val workManager = runCatching { WorkManager.getInstance(context) }.getOrNull()
            ?: return "확인 불가 (WorkManager)"
        activeJobs.forEach { job ->
            runCatching {
                // Each lookup waits at most two seconds, so N active jobs can block for about 2N
                // seconds; a timeout or other exception counts toward queryFailed.
                workManager.getWorkInfosForUniqueWork(SmsForwardingWorker.uniqueWorkName(job.jobId))
                    .get(2, TimeUnit.SECONDS)
            }.onSuccess { infos ->
                // 같은 고유 작업 이름에 여러 항목이 있으면 마지막 항목 기준으로 집계한다.
                val info = infos.lastOrNull()
                val workState = info?.state
                // An empty result for the unique name means no work is registered for that job, so
                // it counts as missing.
                if (workState == null) missing += 1 else stateCounts[workState] = stateCounts.getValue(workState) + 1
                if (workState == WorkInfo.State.FAILED) {
                    // Only codes in SAFE_WORK_FAILURE_CODES are tallied, and others are dropped.
                    // The FAILED count can therefore exceed the sum of the listed reasons.
                    info.outputData.getString(SmsForwardingWorker.OUTPUT_ERROR_CODE)
                        ?.takeIf { it in SAFE_WORK_FAILURE_CODES }
                        ?.let { code -> failureCodeCounts[code] = (failureCodeCounts[code] ?: 0) + 1 }
                }
            }.onFailure { queryFailed += 1 }
        }
        // Always lists every state, even at zero; for example, one enqueued job gives "ENQUEUED 1
        // · RUNNING 0 · … · MISSING 0 · QUERY_FAILED 0 · FAILURE_REASON" followed by the no-reason
        // label.
        return buildString {
            append("ENQUEUED ${stateCounts.getValue(WorkInfo.State.ENQUEUED)}")
            append(" · RUNNING ${stateCounts.getValue(WorkInfo.State.RUNNING)}")
            append(" · BLOCKED ${stateCounts.getValue(WorkInfo.State.BLOCKED)}")
            append(" · SUCCEEDED ${stateCounts.getValue(WorkInfo.State.SUCCEEDED)}")
            append(" · FAILED ${stateCounts.getValue(WorkInfo.State.FAILED)}")
            append(" · CANCELLED ${stateCounts.getValue(WorkInfo.State.CANCELLED)}")
            append(" · MISSING $missing")
            append(" · QUERY_FAILED $queryFailed")
            append(" · FAILURE_REASON ")
            if (failureCodeCounts.isEmpty()) {
                append("없음")
            } else {
                append(failureCodeCounts.entries.joinToString(", ") { "${it.key} ${it.value}" })
            }
        }
    }

    private fun receiverState(context: Context): String =
        runCatching {
            // getReceiverInfo throws if the component is not declared, and runCatching turns that
            // into the fallback label.
            val info = context.packageManager.getReceiverInfo(
                ComponentName(context, IncomingSmsReceiver::class.java),
                PackageManager.GET_META_DATA,
            )
            // Reflects the component's enabled flag as read from PackageManager.
            if (info.enabled) "Manifest 등록됨" else "비활성화됨"
        }.getOrElse { "확인 불가" }

    private fun notificationAccessState(context: Context): String =
        runCatching {
            // The !! turns a missing system service into an exception that runCatching maps to the
            // fallback label, as in batteryOptimizationState.
            val manager = context.getSystemService(NotificationManager::class.java)!!
            if (manager.isNotificationListenerAccessGranted(
                    ComponentName(context, AlremexNotificationListenerService::class.java),
                )
            ) {
                "허용됨"
            } else {
                "미허용"
            }
        }.getOrElse { "확인 불가" }

    private fun batteryOptimizationState(context: Context): String =
        runCatching {
            val powerManager = context.getSystemService(PowerManager::class.java)!!
            // True means the package is exempt from battery optimizations.
            if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) "제외됨" else "적용 중"
        }.getOrElse { "확인 불가" }

    /**
     * Allow-list of worker error codes that smsWorkSummary will include in its FAILURE_REASON
     * counts.
     */
    private val SAFE_WORK_FAILURE_CODES = setOf(
        "SEND_SMS_PERMISSION_DENIED",
        "NO_ACTIVE_SUBSCRIPTION",
        "SMS_SEND_API_EXCEPTION",
        "SMS_EMPTY_MESSAGE",
        "SMS_HISTORY_NOT_FOUND",
        "SMS_HISTORY_READ_FAILED",
        "SMS_TEMPLATE_RENDER_FAILED",
        "SMS_SUBSCRIPTION_EXCEPTION",
        "SMS_JOB_STATE_WRITE_FAILED",
        "SMS_WORKER_INPUT_MISSING",
        "SMS_WORKER_EXCEPTION",
        "SMS_JOB_STATE_TRANSITION_FAILED",
    )
}
