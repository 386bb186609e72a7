/*
 * Builds a plain-text diagnostic report with Korean labels from caller-supplied status strings,
 * peer pairing flags and recent event log lines. build writes the fixed sections in a set order.
 * It adds each optional section only when its data object is non-null, then filters the events
 * through safeEvent, keeps the last 50 that pass and merges consecutive repeats with compact.
 * safeEvent reduces each raw line to one allowed event name plus the key=value tokens whose key
 * and value pass fixed sets or patterns; every other token is dropped. The object holds only
 * immutable regexes and the event name set, so its methods share no changing state and can be
 * called in any order.
 */
package com.alremex.smsforwarder.relay

object UnifiedDiagnosticReport {
    /**
     * Must match the whole token: HTTP_ followed by exactly three digits. HTTP_404 passes;
     * HTTP_4041 and http_404 fail. It is used both for bare tokens and for relayStatus values.
     */
    private val safeHttp = Regex("^HTTP_[0-9]{3}$")
    /**
     * Checked after sanitizeCode lowercases the value: one leading letter plus up to 79 more
     * letters, digits, underscores, dots, colons or hyphens, so 80 characters at most.
     * "Timeout:Relay" becomes "timeout:relay" and passes; "1abc" fails.
     */
    private val safeCode = Regex("^[a-z][a-z0-9_.:-]{0,79}$")
    /**
     * An event line is kept only if one of its tokens is exactly one of these names.
     */
    private val allowedEvents = setOf(
        "RELAY_REQUEST_START", "RELAY_SUCCESS", "RELAY_FAILED", "RELAY_REGISTER_START",
        "RELAY_REGISTER_SUCCESS", "RELAY_REGISTER_FAILED", "RELAY_REENROLL_START", "RELAY_REENROLL_SUCCESS",
        "RELAY_REENROLL_FAILED", "RELAY_AUTH_REENROLL_START", "RELAY_AUTH_REENROLL_SUCCESS",
        "RELAY_AUTH_REENROLL_FAILED", "RELAY_ENVELOPE", "SMS_RECEIVED", "SMS_DISPATCHED",
        "SMS_RULE_MATCHED", "SMS_RULE_NOT_MATCHED", "SMS_PUSH_JOB_CREATED", "SMS_PUSH_JOB_FAILED",
        "SMS_PUSH_TARGET_UNAVAILABLE", "SMS_PHONE_JOB_CREATED", "SMS_SEND_PERMISSION_GRANTED",
        "SMS_SEND_PERMISSION_DENIED", "SEND_SMS_MANIFEST_DECLARED", "SEND_SMS_MANIFEST_MISSING",
        "SEND_SMS_RUNTIME_GRANTED", "SEND_SMS_RUNTIME_DENIED", "SEND_SMS_PERMISSION_REQUESTED",
        "SEND_SMS_PERMISSION_RESULT", "SEND_SMS_WORKER_CHECK_GRANTED",
        "SEND_SMS_WORKER_CHECK_DENIED", "SMS_SUBSCRIPTION_RESOLVED", "SMS_SUBSCRIPTION_FAILED",
        "SMS_SEND_REQUESTED", "SMS_SEND_EXCEPTION", "SMS_SENT_CONFIRMED", "SMS_SENT_FAILED",
        "SMS_DELIVERY_UNKNOWN", "SMS_DELIVERY_CONFIRMED", "SMS_DELIVERY_FAILED",
        "SMS_RETRY_SCHEDULED", "SMS_RETRY_EXHAUSTED",
        "SMS_SINGLE", "SMS_MULTIPART", "SMS_SEND_API_RETURNED", "SMS_TIMEOUT_SCHEDULED",
        "SMS_TIMEOUT_CHECKED", "SMS_CALLBACK_RECEIVED", "SMS_CALLBACK_DUPLICATE",
        "SMS_JOB_STATE_CHANGED", "SMS_SEND_UNKNOWN", "SMS_WORKER_STARTED", "SMS_WORKER_FAILED",
        "SMS_WORKER_EXCEPTION", "SMS_WORK_FAILURE_REASON", "SMS_JOB_STATE_TRANSITION_FAILED",
        "SMS_TEMPLATE_RENDER_STARTED", "SMS_TEMPLATE_RENDER_SUCCEEDED", "SMS_TEMPLATE_RENDER_FAILED",
        "RCS_FILTER_RESULT",
        "CHAT_SEND_STARTED", "CHAT_ENCRYPTED", "CHAT_ENCRYPT_FAILED", "CHAT_RELAY_ACCEPTED",
        "CHAT_RELAY_REJECTED", "CHAT_RELAY_FAILED",
        "CHAT_SEND_FAILED", "CHAT_SEND_PENDING_ACK", "CHAT_ACK_RECEIVED", "CHAT_ACKED",
        "CHAT_DECRYPTED", "CHAT_DECRYPT_FAILED", "CHAT_PAYLOAD_REJECTED",
        "CHAT_READ_RECEIPT", "CHAT_DELETE_APPLIED", "CHAT_SEND_BLOCKED_NOT_PAIRED",
        "MMS_PROVIDER_OBSERVER_REGISTERED", "RECIPIENT_FETCHED",
        "RECIPIENT_FETCH_FAILED", "DECRYPT_SUCCESS", "DECRYPT_FAILED", "HISTORY_SAVED",
        "ACK_REQUESTED", "ACK_ACCEPTED", "ACK_FAILED", "SENDER_DELIVERED", "SENDER_PENDING_ACK",
        "MMS_PROVIDER_OBSERVER_FAILED", "MMS_PROVIDER_QUERY_FAILED", "MMS_PROVIDER_DENIED",
        "RCS_LISTENER_CONNECTED", "RCS_LISTENER_DISCONNECTED", "SMS_RECEIVE_QUEUED",
        "SMS_QUEUE_FAILED", "SMS_WORKER_RETRY", "SMS_WORKER_PROCESSED",
        "RCS_QUEUE_FAILED", "RCS_WORKER_RETRY", "RCS_WORKER_PROCESSED", "RCS_WORKER_FAILED",
        "RCS_NOTIFICATION_UNCONFIRMED", "MMS_RCS_DUPLICATE_CANDIDATE",
        "HISTORY_RESEND_STARTED", "HISTORY_RESEND_TARGET", "HISTORY_RESEND_ENCRYPTED",
        "HISTORY_RESEND_RELAY_ACCEPTED", "HISTORY_RESEND_RELAY_REJECTED",
        "HISTORY_RESEND_PENDING_ACK", "HISTORY_RESEND_FAILED", "HISTORY_RESEND_RULES_LOAD_FAILED",
        "HISTORY_RESEND_PREVIEW_FAILED", "HISTORY_RESEND_SMS_JOB_CREATED",
        "HISTORY_RESEND_SMS_ENQUEUE_REQUESTED", "RESEND_CLICKED", "RESEND_HISTORY_LOADED",
        "RESEND_RULE_LOAD_STARTED", "RESEND_PREVIEW_STARTED", "RESEND_DIALOG_BUILD_STARTED",
        "RESEND_DIALOG_SHOW_STARTED", "RESEND_DIALOG_SHOWN", "RESEND_FAILED",
        "APP_UNCAUGHT_EXCEPTION",
    )

    /**
     * Values are preformatted by the caller and printed verbatim. The job counts default to 0 and
     * the two summary strings default to placeholder text, so callers may leave them out.
     */
    data class Background(
        val smsReceiverRegistered: String,
        val rcsNotificationAccess: String,
        val rcsListenerConnected: String,
        val lastRcsReceivedAt: String,
        val lastForwardingAt: String,
        val pendingForwardingJobs: Int,
        val retryingForwardingJobs: Int,
        val pushPendingJobs: Int = 0,
        val pushProcessingJobs: Int = 0,
        val smsPendingJobs: Int = 0,
        val smsSendingJobs: Int = 0,
        val smsUnknownJobs: Int = 0,
        val smsSentJobs: Int = 0,
        val smsFailedJobs: Int = 0,
        val smsWorkSummary: String = "확인 불가",
        val oldestIncompleteAge: String = "기록 없음",
        val mmsObserver: String,
        val lastWorkerFailureCode: String,
        val batteryOptimization: String,
    )

    /**
     * Passing a non-null instance is the only thing that makes build print the SEND_SMS section;
     * its five strings are printed as given.
     */
    data class SmsPermission(
        val runtimeGranted: String,
        val hardRestricted: String,
        val appOps: String,
        val installSource: String,
        val restrictedAllowlist: String,
    )

    /**
     * Besides its eight strings, the printed section ends with a fixed hint line about comparing
     * eventAtMs values with the exit time.
     */
    data class ProcessExit(
        val supported: String,
        val reason: String,
        val timestamp: String,
        val importance: String,
        val status: String,
        val exceptionType: String,
        val codeLocation: String,
        val traceAvailable: String,
    )

    /**
     * When non-null, this is printed after the process-exit section with a fixed hint line for
     * comparing the two timestamps.
     */
    data class UncaughtException(
        val timestamp: String,
        val exceptionType: String,
        val codeLocation: String,
    )

    /**
     * The three nullable flags are rendered through value(), so null prints as a distinct "cannot
     * confirm" label rather than as false.
     */
    data class Peer(
        val label: String,
        val peerRegistered: Boolean?,
        val outboundPaired: Boolean?,
        val inboundPaired: Boolean?,
        val syncStatus: String,
    )

    /**
     * Sections that are always printed come first; then come SEND_SMS, background, process exit
     * and uncaught exception, each only if non-null and each preceded by its own blank line; the
     * events come last. trimEnd removes the final newline, so the result does not end with a line
     * break.
     */
    fun build(
        generatedAt: String,
        appVersion: String,
        platform: String,
        identityVersion: String,
        deviceAuthPrivateKey: String,
        relayDeviceAuthPublicKey: String,
        relayRegistered: String,
        peers: List<Peer>,
        lastSyncError: String,
        lastPushError: String,
        events: List<String>,
        background: Background? = null,
        smsPermission: SmsPermission? = null,
        processExit: ProcessExit? = null,
        uncaughtException: UncaughtException? = null,
    ): String = buildString {
        appendLine("ALREMEX 통합 진단")
        appendLine("생성 시각=$generatedAt")
        appendLine("앱 버전=$appVersion")
        appendLine("플랫폼=$platform")
        appendLine()
        appendLine("Identity / Device Auth")
        appendLine("Identity 등록 버전=$identityVersion")
        appendLine("로컬 Device Auth 개인키=$deviceAuthPrivateKey")
        appendLine("Relay Device Auth 공개키 등록=$relayDeviceAuthPublicKey")
        appendLine()
        appendLine("Relay / Pairing")
        appendLine("Relay 등록 상태=$relayRegistered")
        // An empty peer list prints a single placeholder line instead of numbered entries.
        if (peers.isEmpty()) {
            appendLine("상대 기기=기록 없음")
        } else {
            peers.forEachIndexed { index, peer ->
                appendLine("상대 기기 ${index + 1}=${peer.label}")
                appendLine("  상대 기기 등록=${peer.peerRegistered.value()}")
                appendLine("  outboundPaired=${peer.outboundPaired.value()}")
                appendLine("  inboundPaired=${peer.inboundPaired.value()}")
                appendLine("  연결 동기화 요청=${peer.syncStatus}")
            }
        }
        appendLine()
        appendLine("최근 오류 코드")
        appendLine("마지막 연결 동기화 오류 코드=$lastSyncError")
        appendLine("마지막 PUSH 전송 오류 코드=$lastPushError")
        if (smsPermission != null) {
            appendLine()
            appendLine("SEND_SMS 상태")
            appendLine("Runtime=${smsPermission.runtimeGranted}")
            appendLine("HardRestricted=${smsPermission.hardRestricted}")
            appendLine("AppOps=${smsPermission.appOps}")
            appendLine("설치 출처=${smsPermission.installSource}")
            appendLine("Restricted allowlist=${smsPermission.restrictedAllowlist}")
        }
        if (background != null) {
            appendLine()
            appendLine("백그라운드 수신 / 자동전달")
            appendLine("SMS Receiver=${background.smsReceiverRegistered}")
            appendLine("RCS 알림 접근=${background.rcsNotificationAccess}")
            appendLine("NotificationListener 연결=${background.rcsListenerConnected}")
            appendLine("마지막 RCS 수신=${background.lastRcsReceivedAt}")
            appendLine("마지막 자동전달 작업=${background.lastForwardingAt}")
            appendLine("대기 중인 전달 작업=${background.pendingForwardingJobs}")
            appendLine("재시도 대기 작업=${background.retryingForwardingJobs}")
            // The counts are joined with a middle dot; a Background built without these arguments
            // prints PENDING 0 · PROCESSING 0.
            appendLine("PUSH_DEVICE 상태=PENDING ${background.pushPendingJobs} · PROCESSING ${background.pushProcessingJobs}")
            appendLine(
                "SMS_PHONE 상태=PENDING ${background.smsPendingJobs} · SENDING ${background.smsSendingJobs} · " +
                    "UNKNOWN ${background.smsUnknownJobs} · SENT ${background.smsSentJobs} · FAILED ${background.smsFailedJobs}",
            )
            appendLine("SMS WorkManager 상태=${background.smsWorkSummary}")
            appendLine("가장 오래된 미완료 작업=${background.oldestIncompleteAge}")
            appendLine("MMS Provider Observer=${background.mmsObserver}")
            appendLine("최근 Worker 실패 코드=${background.lastWorkerFailureCode}")
            appendLine("배터리 최적화=${background.batteryOptimization}")
        }
        if (processExit != null) {
            appendLine()
            appendLine("최근 앱 프로세스 종료")
            appendLine("ApplicationExitInfo 지원=${processExit.supported}")
            appendLine("최근 종료 사유=${processExit.reason}")
            appendLine("종료 시각=${processExit.timestamp}")
            appendLine("종료 중요도=${processExit.importance}")
            appendLine("종료 상태=${processExit.status}")
            appendLine("종료 예외 유형=${processExit.exceptionType}")
            appendLine("앱 코드 위치=${processExit.codeLocation}")
            appendLine("Java crash trace=${processExit.traceAvailable}")
            appendLine("재발송 이벤트 비교=eventAtMs 값을 종료 시각과 비교")
        }
        if (uncaughtException != null) {
            appendLine()
            appendLine("직전 Java/Kotlin 미처리 예외")
            appendLine("발생 시각=${uncaughtException.timestamp}")
            appendLine("예외 유형=${uncaughtException.exceptionType}")
            appendLine("앱 코드 위치=${uncaughtException.codeLocation}")
            appendLine("ApplicationExitInfo 종료 시각과 비교=위 시각 및 종료 시각을 비교")
        }
        appendLine()
        appendLine("최근 진단 이벤트")
        // Lines are filtered before the 50-line cut, so rejected lines never use up the limit.
        // With 80 raw lines of which 60 pass, the 10 oldest passing lines are dropped. compact
        // runs after the cut, so 50 identical events show as one line with a count of 50.
        val safeEvents = events.mapNotNull(::safeEvent).takeLast(50)
        if (safeEvents.isEmpty()) {
            appendLine("기록 없음")
        } else {
            compact(safeEvents).forEach { appendLine("- $it") }
        }
    }.trimEnd()

    // Keeps the first allowed event name plus only whitelisted key=value tokens.
    internal fun safeEvent(raw: String): String? {
        // Splits on runs of whitespace. Leading whitespace yields an empty first token, which
        // matches nothing and is dropped.
        val tokens = raw.split(Regex("\\s+"))
        // The event is the first token anywhere in the line that is exactly in allowedEvents; it
        // need not be the first word. A line without one returns null and disappears from the
        // report.
        val event = tokens.firstOrNull { it in allowedEvents } ?: return null
        // Each token is checked on its own, in input order. The event token itself has no '=' and
        // fits no branch, so it is not repeated in the output.
        val allowed = tokens.mapNotNull { token ->
            when {
                // Any source value outside these four literals drops the token.
                token.startsWith("source=") && token.substringAfter('=') in setOf("AUTO_SMS", "TEST_MESSAGE", "HISTORY_RESEND", "UNKNOWN") -> token
                // Both spellings are normalized to error_code with a lowercased value; a value
                // that fails safeCode drops the token entirely.
                token.startsWith("error_code=") -> token.substringAfter('=').sanitizeCode()?.let { "error_code=$it" }
                token.startsWith("errorCode=") -> token.substringAfter('=').sanitizeCode()?.let { "error_code=$it" }
                token.startsWith("stage=") && token.substringAfter('=') in setOf("validate", "prepare", "history", "target", "pairing", "encryption", "record", "relay", "enqueue", "status", "ack", "unknown", "HISTORY", "TEMPLATE_INPUT", "TEMPLATE_RENDER", "SUBSCRIPTION", "STATE", "RULE_LOAD", "RULE_EVALUATION", "PREVIEW_BUILD", "HISTORY_LOAD", "DIALOG_BUILD", "DIALOG_SHOW") -> token
                // From 1 to 13 digits, which fits millisecond epoch times up to 9999999999999;
                // longer or signed values are dropped.
                token.startsWith("eventAtMs=") && token.substringAfter('=').matches(Regex("[0-9]{1,13}")) -> token
                // Kept only as UNKNOWN or in the form Class#method:line, for example
                // com.a.B$C#run:42; angle brackets are allowed in the method part, as in <init>.
                token.startsWith("codeLocation=") -> token.substringAfter('=').safeLocation()?.let { "codeLocation=$it" }
                token.startsWith("operation=") && token.substringAfter('=') in setOf("send", "poll", "status", "ack", "receive", "other") -> token
                // The key is the text before the first '='; these flags accept true, false or
                // NOT_EVALUATED, and anything else drops the token.
                token.substringBefore('=') in setOf("rcsClassified", "historySaved", "senderAddressPresent", "senderDisplayNamePresent", "conversationTitlePresent", "typeMatched", "sourceMatched", "senderMatched", "keywordMatched", "ruleMatched", "forwardingJobCreated", "granted", "callbackDuplicate") && token.substringAfter('=') in setOf("true", "false", "NOT_EVALUATED") -> token
                // Counts must be one or more digits, so negative numbers and signs are rejected;
                // there is no length limit.
                token.substringBefore('=') in setOf("activeRuleCount", "rcsTypeAllowedRuleCount", "typeMatchedRuleCount", "finalMatchedRuleCount", "recipientCount", "partCount", "partIndex", "attemptCount", "timeoutMillis") && token.substringAfter('=').matches(Regex("[0-9]+")) -> token
                // jobRef allows only 1 to 8 uppercase letters or digits; lowercase or longer
                // references are dropped.
                token.startsWith("jobRef=") && token.substringAfter('=').matches(Regex("[A-Z0-9]{1,8}")) -> token
                token.startsWith("sendMode=") && token.substringAfter('=') in setOf("SMS_SINGLE", "SMS_MULTIPART") -> token
                token.startsWith("resultCode=") && token.substringAfter('=') in setOf("RESULT_OK", "RESULT_NON_OK") -> token
                token.startsWith("state=") && token.substringAfter('=') in setOf("PENDING", "SENDING", "SENT", "FAILED", "UNKNOWN", "IGNORED") -> token
                token.startsWith("failureStage=") && token.substringAfter('=') in setOf("DUPLICATE", "TYPE", "SOURCE", "SENDER", "KEYWORD", "RULE", "RECIPIENT", "NONE") -> token
                // These keys accept any non-empty value made of uppercase letters, digits and
                // underscores, rather than a fixed list.
                token.substringBefore('=') in setOf("historyType", "historySource", "candidateSource", "identityStatus", "duplicateAction", "templateMode") && token.substringAfter('=').matches(Regex("[A-Z0-9_]+")) -> token
                token.substringBefore('=') in setOf("contentOverlap", "senderMatch") && token.substringAfter('=') in setOf("true", "false") -> token
                token.startsWith("placeholderType=") && token.substringAfter('=') in setOf("NONE", "ORIGINAL", "SENDER", "SOURCE", "TIME", "MULTIPLE", "UNKNOWN") -> token
                token.startsWith("renderStage=") && token.substringAfter('=') in setOf("EXPAND_VALUES", "TIME_FORMAT", "UNKNOWN_PLACEHOLDER", "CONCATENATE", "UNKNOWN") -> token
                token.startsWith("exceptionType=") && token.substringAfter('=') in setOf("PATTERN", "NULL_POINTER", "ILLEGAL_ARGUMENT", "INDEX", "ILLEGAL_STATE", "SECURITY", "WINDOW", "OUT_OF_MEMORY", "STACK_OVERFLOW", "RUNTIME", "EXCEPTION", "ERROR", "UNKNOWN") -> token
                token.substringBefore('=') in setOf("prefixPresent", "suffixPresent", "replacementPresent", "customPresent", "prefixHasLineBreak", "suffixHasLineBreak", "replacementHasLineBreak", "customHasLineBreak") && token.substringAfter('=') in setOf("true", "false") -> token
                // relayStatus keeps three literal values or any value that matches safeHttp, such
                // as relayStatus=HTTP_503.
                token.startsWith("relayStatus=") &&
                    (token.substringAfter('=').let { it in setOf("NOT_ATTEMPTED", "UNKNOWN", "ACCEPTED") || safeHttp.matches(it) }) -> token
                // A bare HTTP_nnn token with no key is kept as is.
                safeHttp.matches(token) -> token
                else -> null
            }
        }.distinct()
        // distinct removes exact duplicates first. For example, error_code=X and errorCode=x both
        // become error_code=x, and only one is kept. The event name is placed first.
        return (listOf(event) + allowed).joinToString(" ")
    }

    // Collapses consecutive identical events into one line with a repeat count.
    internal fun compact(events: List<String>): List<String> = events.fold(mutableListOf<Pair<String, Int>>()) { result, event ->
        val previous = result.lastOrNull() ?: (event to 0)
        if (result.isNotEmpty() && previous.first == event) {
            // Replaces the last pair with the same event and its count plus one, instead of
            // appending a new pair.
            result[result.lastIndex] = event to previous.second + 1
        } else {
            result.add(event to 1)
        }
        result
    }.map { (event, count) -> if (count == 1) event else "$event (반복 ${count}회)" }

    /**
     * Kotlin's lowercase() uses the root locale, so the result does not depend on the device
     * language before safeCode is applied.
     */
    private fun String.sanitizeCode(): String? = lowercase().takeIf { it.matches(safeCode) }

    private fun String.safeLocation(): String? = takeIf {
        // The whole value must match; a trailing space or a missing line number returns null, and
        // the codeLocation token is dropped.
        it == "UNKNOWN" || it.matches(Regex("^[A-Za-z0-9_.$]+#[A-Za-z0-9_$<>]+:[0-9]+$"))
    }

    /**
     * Three distinct labels: normal for true, no for false, and cannot confirm for null.
     */
    private fun Boolean?.value(): String = when (this) {
        true -> "정상"
        false -> "아니오"
        null -> "확인 불가"
    }
}
