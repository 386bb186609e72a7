/*
 * Keeps a capped log of message-receive diagnostic events as one JSON array string in private
 * SharedPreferences, and formats that log with permission states as copyable text. The public
 * Context methods wrap the application context in a PreferencesBackend and delegate to
 * synchronized internal methods, which accept any Backend. record checks the event name and every
 * metadata token against patterns and allowlists and rejects the whole entry if any check fails.
 * Otherwise it reads the list, trims it, appends the entry and rewrites the array. read returns an
 * empty list when nothing is stored or the stored data fails to parse.
 */
package com.alremex.smsforwarder.sms

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

object MessageReceiveDiagnosticStore {
  private const val PREFERENCES = "message_receive_diagnostics"
  private const val EVENTS_KEY = "events"
  /**
   * Caps the stored entries: record drops the oldest entries so it never exceeds this count, and
   * read keeps only the last this many.
   */
  const val MAX_EVENTS = 80
  private val eventPattern = Regex("^[A-Z0-9_]+$")
  /**
   * A token is a letter-led alphanumeric key, '=', then true, false, digits, or uppercase letters,
   * digits and underscores; "partCount=3" passes, "partCount=abc" fails.
   */
  private val metadataPattern = Regex("^[a-zA-Z][a-zA-Z0-9]*=(?:true|false|[0-9]+|[A-Z0-9_]+)$")
  private val allowedMetadataKeys = setOf(
    "senderPresent", "subjectPresent", "bodyPresent", "textPartCount",
    "searchableContentPresent", "allowlisted", "destinationCount", "partCount",
    "partIndex", "attemptCount", "granted", "readSmsGranted", "pendingCount",
    "newMmsCount", "pendingMmsCount", "extraMessagesPresent",
    "textLinesPresent", "extractedMessageCount", "duplicateExcludedCount",
    "historicExcludedCount", "senderAddressPresent", "senderDisplayNamePresent",
    "conversationTitlePresent", "rcsClassified", "historySaved",
    "activeRuleCount", "rcsTypeAllowedRuleCount", "typeMatchedRuleCount",
    "typeMatched", "sourceMatched", "senderMatched", "keywordMatched",
    "ruleMatched", "finalMatchedRuleCount", "recipientCount",
    "forwardingJobCreated", "failureStage", "relayStatus",
    "errorCode", "jobRef", "sendMode", "resultCode", "callbackDuplicate",
    "state", "timeoutMillis", "stage", "historyType", "historySource", "candidateSource",
    "identityStatus", "duplicateAction", "contentOverlap", "templateMode",
    "placeholderType", "renderStage", "exceptionType", "prefixPresent",
    "suffixPresent", "replacementPresent", "customPresent", "prefixHasLineBreak",
    "suffixHasLineBreak", "replacementHasLineBreak", "customHasLineBreak",
  )
  /**
   * Values allowed for an errorCode token; record rejects any other code.
   */
  private val allowedErrorCodes = setOf(
    "EXTRA_BUNDLE_MISSING", "MESSAGING_STYLE_PARSE", "MESSAGING_STYLE_UNSUPPORTED",
    "SEND_SMS_PERMISSION_DENIED", "NO_ACTIVE_SUBSCRIPTION",
    "DEFAULT_SMS_SUBSCRIPTION_UNAVAILABLE", "SMS_SEND_API_EXCEPTION",
    "SMS_SENT_RESULT_FAILURE", "SMS_DELIVERY_FAILURE", "SMS_SEND_TIMEOUT",
    "SMS_EMPTY_MESSAGE", "SMS_HISTORY_NOT_FOUND", "SMS_HISTORY_READ_FAILED",
    "SMS_TEMPLATE_RENDER_FAILED", "SMS_SUBSCRIPTION_EXCEPTION",
    "SMS_JOB_STATE_WRITE_FAILED", "SMS_WORKER_INPUT_MISSING",
    "SMS_WORKER_EXCEPTION", "SMS_JOB_STATE_TRANSITION_FAILED",
  )

  fun record(context: Context, event: String, vararg metadata: String) {
    record(PreferencesBackend(context.applicationContext), event, metadata.toList(), System.currentTimeMillis())
  }

  fun recent(context: Context): List<String> {
    return recent(PreferencesBackend(context.applicationContext))
  }

  fun clear(context: Context) {
    clear(PreferencesBackend(context.applicationContext))
  }

  fun permissions(context: Context): List<Pair<String, Boolean>> = listOf(
    "RECEIVE_SMS" to granted(context, Manifest.permission.RECEIVE_SMS),
    "RECEIVE_MMS" to granted(context, Manifest.permission.RECEIVE_MMS),
    "RECEIVE_WAP_PUSH" to granted(context, Manifest.permission.RECEIVE_WAP_PUSH),
    "READ_SMS" to granted(context, Manifest.permission.READ_SMS),
    "SEND_SMS" to granted(context, Manifest.permission.SEND_SMS),
    "READ_PHONE_STATE" to granted(context, Manifest.permission.READ_PHONE_STATE),
  )

  /**
   * Lines from SmsPermissionDiagnostics.snapshot become the details section of the formatted text.
   */
  fun copyText(context: Context): String = format(
    permissions(context),
    recent(context),
    SmsPermissionDiagnostics.snapshot(context).lines(),
  )

  /**
   * trimEnd strips the trailing newline left by the last appendLine.
   */
  internal fun format(
    permissions: List<Pair<String, Boolean>>,
    events: List<String>,
    details: List<String> = emptyList(),
  ): String = buildString {
    appendLine("메시지 수신 진단")
    appendLine("권한")
    // Each permission prints as NAME=허용 when granted, otherwise NAME=미허용.
    permissions.forEach { (name, granted) ->
      appendLine("$name=${if (granted) "허용" else "미허용"}")
    }
    // The SEND_SMS status header is written only when detail lines exist.
    if (details.isNotEmpty()) {
      appendLine("SEND_SMS 상태")
      details.forEach(::appendLine)
    }
    appendLine()
    appendLine("최근 이벤트")
    // An empty log prints a single placeholder line instead of nothing.
    if (events.isEmpty()) appendLine("기록된 이벤트 없음")
    else events.forEach(::appendLine)
  }.trimEnd()

  /**
   * All three internal methods lock this object's monitor, so the read-modify-write in record
   * cannot interleave with recent or clear.
   */
  @Synchronized
  internal fun record(
    backend: Backend,
    event: String,
    metadata: List<String> = emptyList(),
    nowMillis: Long,
  ): Boolean {
    if (!event.matches(eventPattern)) return false
    // Every entry must be an allowlisted key; error codes must also be allowlisted.
    val invalidMetadata = metadata.any {
      // && binds tighter than ||, so the error-code allowlist applies only when the key is
      // errorCode.
      !metadataPattern.matches(it) ||
        it.substringBefore('=') !in allowedMetadataKeys ||
        it.substringBefore('=') == "errorCode" && it.substringAfter('=') !in allowedErrorCodes
    }
    if (invalidMetadata) return false
    // Sorting makes the output independent of argument order: ("partCount=2", "granted=true")
    // becomes "granted=true partCount=2".
    val safeMetadata = metadata.sorted().joinToString(" ")
    // The time uses the device's default time zone. Parts are joined with two spaces, and blank
    // metadata is filtered out so no trailing separator appears, giving for example "09:15:02
    // EVENT_NAME  granted=true".
    val entry = listOf(
      SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(nowMillis)),
      event,
      safeMetadata,
    ).filter(String::isNotBlank).joinToString("  ")
    val current = read(backend).toMutableList()
    // read already caps the list at MAX_EVENTS, so at 80 entries this removes 80 - 80 + 1 = 1
    // oldest entry, and the size is 80 again after the append.
    if (current.size >= MAX_EVENTS) current.subList(0, current.size - MAX_EVENTS + 1).clear()
    current += entry
    val encoded = JSONArray(current).toString()
    // The return value is the backend's write result; nothing is retried on failure.
    return backend.write(encoded)
  }

  @Synchronized
  internal fun recent(backend: Backend): List<String> = read(backend)

  @Synchronized
  internal fun clear(backend: Backend): Boolean = backend.clear()

  /**
   * If parsing throws, the log reads as empty, and the next record overwrites the stored value
   * with only its new entry.
   */
  private fun read(backend: Backend): List<String> = runCatching {
    val encoded = backend.read() ?: return emptyList()
    // Blank items are dropped before the last MAX_EVENTS are kept.
    val array = JSONArray(encoded)
    (0 until array.length()).map { array.optString(it) }.filter(String::isNotBlank).takeLast(MAX_EVENTS)
  }.getOrDefault(emptyList())

  private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Stores the single encoded log string; a null read means nothing is stored.
   */
  internal interface Backend {
    fun read(): String?
    fun write(value: String): Boolean
    fun clear(): Boolean
  }

  private class PreferencesBackend(context: Context) : Backend {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    override fun read(): String? = preferences.getString(EVENTS_KEY, null)
    /**
     * commit writes synchronously and reports whether the write succeeded.
     */
    override fun write(value: String): Boolean = preferences.edit().putString(EVENTS_KEY, value).commit()
    override fun clear(): Boolean = preferences.edit().remove(EVENTS_KEY).commit()
  }
}
