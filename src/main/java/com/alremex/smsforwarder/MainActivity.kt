/*
 * Builds one scrolling screen in code and connects each section to a store or service: permission
 * requests, the notification-source allow-list, searchable history with SMS resend, pairing
 * through NativeBridge, Google Drive backup and diagnostics. onCreate lays out every view once and
 * keeps the widgets that later renders refill; onResume refreshes permission state, the SIM line
 * list and the history rows. The permission and Drive flows finish in system callbacks,
 * onRequestPermissionsResult and onActivityResult, and the pending Drive job waits in driveBackup
 * between the request and the answer. Approving a peer needs an earlier review that stored
 * reviewedFingerprint, and slow work goes through inBackground, which writes its answer or error
 * into the section's status line.
 */
package com.alremex.smsforwarder

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.alremex.smsforwarder.backup.BackupCodec
import com.alremex.smsforwarder.backup.GoogleDriveBackupClient
import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.bridge.NativeBridge
import com.alremex.smsforwarder.chat.ChatReceiveScheduler
import com.alremex.smsforwarder.forwarding.ForwardingDeliverySummary
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobStatus
import com.alremex.smsforwarder.history.HistoryResendDiagnostics
import com.alremex.smsforwarder.history.HistoryResendService
import com.alremex.smsforwarder.history.HistorySmsResendPreviewDialog
import com.alremex.smsforwarder.history.RecentHistory
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.PairingQrCode
import com.alremex.smsforwarder.pairing.TrustState
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.relay.ApplicationExitDiagnostics
import com.alremex.smsforwarder.relay.ConnectionDiagnosticStore
import com.alremex.smsforwarder.relay.MutualPairingMigrationStore
import com.alremex.smsforwarder.relay.RelayDiagnosticStore
import com.alremex.smsforwarder.relay.RelayPairingStateStore
import com.alremex.smsforwarder.relay.UncaughtExceptionDiagnostics
import com.alremex.smsforwarder.relay.UnifiedDiagnosticReport
import com.alremex.smsforwarder.sms.BackgroundDeliveryDiagnostics
import com.alremex.smsforwarder.sms.MessageReceiveDiagnosticStore
import com.alremex.smsforwarder.sms.NotificationAppCandidate
import com.alremex.smsforwarder.sms.NotificationAppListPolicy
import com.alremex.smsforwarder.sms.NotificationSourceAllowlistStore
import com.alremex.smsforwarder.sms.SmsAutomationGuard
import com.alremex.smsforwarder.sms.SmsPermissionDiagnostics
import com.alremex.smsforwarder.sms.SmsSubscriptionRepository
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The app's own screen, built in code: permissions, the notification-source allow-list, history
 * with SMS resend, pairing, Google Drive backup, diagnostics and the way into the web page.
 * Network work runs off the main thread and reports into the status line of its section.
 */
class MainActivity : Activity() {
    /**
     * Kept for the activity's lifetime so the expanded state set by toggle survives
     * renderFilteredHistory, which throws away and rebuilds every row on each filter change or
     * click.
     */
    private val recentHistory = RecentHistory()
    /**
     * The single child of the ScrollView; add() appends every widget here, so the order of calls
     * in onCreate is the order on screen.
     */
    private lateinit var content: LinearLayout
    /**
     * All of these widgets are assigned once in onCreate; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var permissionState: TextView
    internal lateinit var resumeButton: Button
    internal lateinit var appFeature: Switch
    internal lateinit var appSearch: EditText
    internal lateinit var appList: LinearLayout
    internal lateinit var historyFilter: EditText
    internal lateinit var resendNumber: EditText
    internal lateinit var resendLine: Spinner
    internal lateinit var historyList: LinearLayout
    internal lateinit var pairingQr: ImageView
    internal lateinit var pairingInfo: TextView
    internal lateinit var peerCode: EditText
    internal lateinit var pairingStatus: TextView
    internal lateinit var drivePassword: EditText
    internal lateinit var driveStatus: TextView
    internal lateinit var diagnostics: TextView

    /** The peer fingerprint the user last reviewed; approval checks the payload against it. */
    private var reviewedFingerprint: String? = null

    /** Which Drive job waits for Google's authorization: true backs up, false restores. */
    private var driveBackup = true

    /**
     * Launcher activities of other apps, one entry per package (distinctBy keeps the first),
     * sorted by recommendation rank ascending and then by label. Because the list is lazy, it is
     * built on the first renderApps call and never rebuilt, so an app installed while this
     * activity lives only shows up once the activity is recreated.
     */
    private val appCandidates by lazy {
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { NotificationAppCandidate(it.activityInfo.packageName, it.loadLabel(packageManager).toString()) }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .sortedWith(compareBy({ NotificationAppListPolicy.recommendationRank(it.packageName) }, { it.label }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeWindowStyle.configure(this)
        // Padding values are in pixels, not density-independent units.
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(content) })

        section("권한")
        permissionState = text()
        button("SMS 수신 권한", PermissionRequestSmsAction(this))
        button("SMS 발송 권한", PermissionRequestSendSmsAction(this))
        button("전화 상태 권한", PermissionRequestPhoneStateAction(this))
        button("알림 권한", PermissionRequestNotificationAction(this))
        button("앱 권한 설정", PermissionOpenAppSettingsAction(this))

        section("수신 설정")
        button("SMS 수신 허용", ReceiveRequestSmsAction(this))
        button("알림 표시 허용", ReceiveRequestNotificationAction(this))
        button("알림 접근 설정", ReceiveOpenNotificationListenerSettingsAction(this))
        button("앱 설정 열기", ReceiveOpenAppSettingsAction(this))
        button("기타 권한 설정", ReceiveOpenAppSettingsOtherAction(this))
        // Shown only while SMS automation is paused, which renderState checks; pressing it resumes
        // and re-renders, so the button hides itself again.
        resumeButton = button("SMS 자동발송 재개") { SmsAutomationGuard.resume(this); renderState() }
        // The flag is saved as soon as the switch changes; the notification listener checks it on
        // every notification, so switching it off stops app notifications without touching the
        // allow-list.
        appFeature = add(Switch(this).apply {
            text = "앱 알림 수신"
            isChecked = NotificationSourceAllowlistStore.isFeatureEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on -> NotificationSourceAllowlistStore.setFeatureEnabled(this@MainActivity, on) }
        })
        appSearch = field("앱 검색")
        // Every keystroke rebuilds the whole checkbox list, filtered through
        // NotificationAppListPolicy.matches.
        appSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderApps()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        appList = add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })

        section("기록")
        historyFilter = field("보낸 사람 또는 내용 검색")
        historyFilter.addTextChangedListener(MainActivityHistoryFilterWatcher(this))
        // Shows the phone keypad; the number is only trimmed, not checked here, before it goes to
        // the resend dialog.
        resendNumber = field("재발송 받을 번호").apply { inputType = InputType.TYPE_CLASS_PHONE }
        // Its adapter is filled in renderState, and resendSms reads the selected position to pick
        // a SIM line.
        resendLine = add(Spinner(this))
        historyList = add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL })

        section("기기 연결")
        pairingQr = add(ImageView(this))
        pairingInfo = text()
        button("연결 QR 만들기") { showPairingQr() }
        button("연결 코드 복사") { copyPairingCode() }
        peerCode = field("상대 기기 연결 코드")
        button("코드 확인") { reviewPeerCode() }
        button("연결 승인") { approvePeerCode() }
        pairingStatus = text()

        section("Google Drive 백업")
        // The password type masks the typed text; the same field feeds both encryption on backup
        // and decryption on restore.
        drivePassword = field("복구 비밀번호 (12자 이상)").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Both buttons share one authorization flow; the flag passed in decides which job runs
        // once Google answers.
        button("Drive에 백업") { authorizeDrive(backup = true) }
        button("Drive에서 복원") { authorizeDrive(backup = false) }
        driveStatus = text()

        section("진단")
        // Built off the main thread: BackgroundDeliveryDiagnostics cannot read WorkManager's state on it.
        button("통합 진단 보고서") {
            // The report string is what inBackground returns, so it also becomes the text of the
            // diagnostics line, besides being copied to the clipboard on the UI thread.
            inBackground(diagnostics) { diagnosticReport().also { runOnUiThread { copy("ALREMEX 진단", it) } } }
        }
        // Unlike the full report, this copy is made directly on the main thread.
        button("수신 진단 복사") { copy("메시지 수신 진단", MessageReceiveDiagnosticStore.copyText(this)) }
        diagnostics = text()
        button("웹 화면 열기") { startActivity(Intent(this, WebViewActivity::class.java)) }

        // Fills the app list once at start with an empty search text.
        renderApps()
        SmsPermissionDiagnostics.recordRuntimeState(this)
        ChatReceiveScheduler.schedule(this)
        // Handles a launch that came from a chat notification; later ones arrive through
        // onNewIntent.
        openChat(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so permissions changed in system settings and new
        // history rows are picked up.
        renderState()
        renderFilteredHistory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the one that just arrived.
        setIntent(intent)
        openChat(intent)
    }

    /** Opened from a chat notification: fetch the waiting chat messages now. */
    private fun openChat(intent: Intent?) {
        // Only the presence of the chatDeviceId extra matters; its value is not read.
        if (intent?.getStringExtra("chatDeviceId") != null) ChatReceiveScheduler.enqueueNow(this)
    }

    /**
     * The receive-side group shares REQUEST_PERMISSIONS with phone state and notifications, whose
     * results only trigger a re-render.
     */
    fun requestSmsPermission() = requestPermissions(
        arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH),
        REQUEST_PERMISSIONS,
    )

    /**
     * SEND_SMS alone is recorded in the diagnostics and gets its own request code, so its result
     * can be handled on its own.
     */
    fun requestSendSmsPermission() {
        SmsPermissionDiagnostics.recordRequested(this)
        requestPermissions(arrayOf(Manifest.permission.SEND_SMS), REQUEST_SEND_SMS)
    }

    fun requestPhoneStatePermission() = requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_PERMISSIONS)

    fun requestNotificationPermission() = requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_PERMISSIONS)

    /**
     * Opens this package's details page in system settings.
     */
    fun openAppPermissionSettings() =
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))

    fun openNotificationListenerSettings() = startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty results mean the request was cancelled, not denied.
        if (requestCode == REQUEST_SEND_SMS && grantResults.isNotEmpty()) {
            // Only one permission was requested, so the first result is the whole answer.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            SmsPermissionDiagnostics.recordResult(this, granted)
            // A hard-restricted SEND_SMS that the system no longer asks for can only be allowed in settings.
            val rationale = shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
            if (!granted && SmsPermissionDiagnostics.shouldOpenSettingsAfterRequest(this, rationale)) openAppPermissionSettings()
        }
        // Re-renders for every request code, including cancelled requests.
        renderState()
    }

    private fun renderState() {
        permissionState.text = MessageReceiveDiagnosticStore.permissions(this)
            .joinToString("\n") { (name, granted) -> "$name=${if (granted) "허용" else "미허용"}" }
        resumeButton.visibility = if (SmsAutomationGuard.isPaused(this)) View.VISIBLE else View.GONE
        // A new adapter is set on every call, which moves the spinner's selection back to the
        // first line.
        resendLine.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, SmsSubscriptionRepository.options(this).map { it.label })
    }

    private fun renderApps() {
        // Read once per render, only to set each box's starting state.
        val allowed = NotificationSourceAllowlistStore.allowedPackages(this)
        appList.removeAllViews()
        appCandidates.filter { NotificationAppListPolicy.matches(it, appSearch.text.toString()) }.forEach { app ->
            appList.addView(CheckBox(this).apply {
                text = app.label
                tag = app.packageName
                isChecked = app.packageName in allowed
                // Re-reads the stored set instead of using allowed, so boxes toggled since the
                // last render are not undone.
                setOnCheckedChangeListener { box, on ->
                    val current = NotificationSourceAllowlistStore.allowedPackages(this@MainActivity)
                    // When replace throws, the box is unchecked and a toast states the 32-app
                    // limit. Unchecking fires this listener again with on false, which removes a
                    // package that was never added, so the stored set stays the same.
                    runCatching { NotificationSourceAllowlistStore.replace(this@MainActivity, if (on) current + app.packageName else current - app.packageName) }
                        .onFailure { box.isChecked = false; toast("앱은 32개까지 고를 수 있습니다.") }
                }
            })
        }
    }

    /**
     * Loads the whole store on every call and keeps rows whose sender or body contains the trimmed
     * query, ignoring case; an empty query keeps every row.
     */
    fun renderFilteredHistory() {
        val query = historyFilter.text.toString().trim()
        val history = HistoryStore(this).use { it.list() }
            .filter { it.sender.contains(query, ignoreCase = true) || it.body.contains(query, ignoreCase = true) }
        historyList.removeAllViews()
        recentHistory.items(history).forEach { message ->
            val expanded = recentHistory.isExpanded(message.messageId)
            historyList.addView(TextView(this).apply {
                // A collapsed row shows only the body's first line, cut to 40 characters, so
                // "Hello\nWorld" shows as "Hello". Without any jobs the row falls back to the
                // stored deliveryStatus.
                text = "${message.sender} · ${deliveryLabel(message.messageId) ?: message.deliveryStatus}\n" +
                    if (expanded) message.body else message.body.lineSequence().first().take(40)
                setPadding(0, 16, 0, 16)
                // A click flips this row's expanded state and rebuilds the whole list.
                setOnClickListener { recentHistory.toggle(message.messageId); renderFilteredHistory() }
            })
            // The resend button appears only under an expanded row.
            if (expanded) historyList.addView(Button(this).apply {
                text = "SMS 재발송"
                setOnClickListener { resendSms(message) }
            })
        }
    }

    /** The row's delivery label from its push jobs, manual resends and SMS jobs; null when none. */
    private fun deliveryLabel(messageId: String): String? {
        // Runs once for every visible row, on the main thread, and opens each repository per row.
        val push = ForwardingJobRepository(this).getJobsForHistory(messageId)
        val manual = HistoryStore(this).use { it.listManualResendsForHistory(messageId) }.map { it.status }
        val sms = SmsForwardingJobRepository(this).getJobsForHistory(messageId).map { it.status }
        // Maps SMS job states onto the push vocabulary: SENT counts as DELIVERED, SENDING and
        // UNKNOWN both count as PROCESSING, and any other state keeps its enum name.
        val smsStatuses = sms.map {
            when (it) {
                SmsForwardingJobStatus.SENT -> "DELIVERED"
                SmsForwardingJobStatus.SENDING, SmsForwardingJobStatus.UNKNOWN -> "PROCESSING"
                else -> it.name
            }
        }
        // The badge comes from the push jobs together with the manual resend and mapped SMS
        // statuses; no badge means no label.
        val badge = ForwardingDeliverySummary.badge(push, manual + smsStatuses) ?: return null
        // UNKNOWN is passed as its own flag because the mapping above has already folded it into
        // PROCESSING.
        return ForwardingDeliverySummary.label(badge, push.isNotEmpty() || manual.isNotEmpty(), sms.isNotEmpty(), SmsForwardingJobStatus.UNKNOWN in sms)
    }

    private fun resendSms(message: HistoryMessage) {
        HistoryResendDiagnostics.record(this, "RESEND_CLICKED")
        val number = resendNumber.text.toString().trim()
        val lines = SmsSubscriptionRepository.options(this)
        // selectedItemPosition is -1 when nothing is selected; getOrElse then falls back to the
        // first line.
        val line = lines.getOrElse(resendLine.selectedItemPosition) { lines.first() }
        // The dialog returns the chosen option, whose template goes to the resend together with
        // the line key.
        HistorySmsResendPreviewDialog.show(this, message, number, line.label) { option ->
            runCatching { HistoryResendService.resendSms(this, message.messageId, number, line.key, option.template) }
                .onSuccess { toast("SMS 재발송을 요청했습니다.") }
                .onFailure { toast("SMS 재발송 실패: ${it.message}") }
            // Re-renders after both success and failure, so a new manual resend job is reflected
            // in the row's label.
            renderFilteredHistory()
        }
    }

    /**
     * The native result is JSON: only its "payload" string goes into the QR code, and the
     * fingerprint is shown so the other side can compare it.
     */
    private fun showPairingQr() {
        val payload = JSONObject(NativeBridge(this).createPairingPayload(PairingQrFreshSigner(DeviceIdentityStore(this))))
        pairingQr.setImageBitmap(PairingQrCode.bitmap(payload.getString("payload")))
        pairingInfo.text = "이 기기 지문: ${payload.getString("fingerprint")}"
    }

    private fun copyPairingCode() {
        // Produces the same kind of payload as the QR code but puts it on the clipboard as text;
        // it uses a different signer.
        val payload = JSONObject(NativeBridge(this).createPairingPayload(MainActivityCopyPairingPayloadSigner(DeviceIdentityStore(this))))
        copy("ALREMEX 연결 코드", payload.getString("payload"))
        pairingInfo.text = "연결 코드를 복사했습니다. 이 기기 지문: ${payload.getString("fingerprint")}"
    }

    private fun reviewPeerCode() {
        val scan = JSONObject(NativeBridge(this).submitPairingScan(peerCode.text.toString().trim()))
        // The fingerprint is stored only when the scan reports ok; otherwise it is cleared, so a
        // later approval first runs a fresh review.
        reviewedFingerprint = scan.optString("fingerprint").takeIf { scan.getBoolean("ok") }
        pairingStatus.text = reviewedFingerprint?.let { "상대 기기 지문: $it\n지문이 상대 기기 화면과 같을 때만 승인하세요." } ?: "연결 코드가 올바르지 않습니다."
    }

    private fun approvePeerCode() {
        // With no reviewed fingerprint, pressing approve only runs a review, and the user has to
        // press approve again. The code is read from the field at approval time and checked
        // against the reviewed fingerprint.
        val fingerprint = reviewedFingerprint ?: return reviewPeerCode()
        val raw = peerCode.text.toString().trim()
        val signer = ReviewPairingSignRequester(DeviceIdentityStore(this))
        // The native approval runs on a worker thread; its outcome, or an exception's message,
        // ends up in pairingStatus.
        inBackground(pairingStatus) {
            val result = JSONObject(NativeBridge(this).approvePairing(raw, fingerprint, signer))
            when {
                !result.getBoolean("ok") -> "연결 승인 실패"
                // With no SAS, the pairing is already complete; otherwise both screens must show
                // the same code.
                result.isNull("sas") -> "연결했습니다. 지문: ${result.getString("fingerprint")}"
                else -> "확인 코드(SAS): ${result.getString("sas")}\n상대 기기에 같은 코드가 보이는지 확인하세요."
            }
        }
    }

    private fun authorizeDrive(backup: Boolean) {
        // Set before the asynchronous request, because both the success callback and
        // onActivityResult read it later; pressing the other button before Google answers changes
        // the job.
        driveBackup = backup
        // Asks only for the drive.file scope, which covers the files this app itself creates or
        // opens in Drive.
        val request = AuthorizationRequest.builder().setRequestedScopes(listOf(Scope(DRIVE_SCOPE))).build()
        Identity.getAuthorizationClient(this).authorize(request)
            .addOnSuccessListener(MainActivityAuthorizeDriveCallback(this))
            .addOnFailureListener { driveStatus.text = "Google 인증에 실패했습니다." }
    }

    /**
     * Reached from the authorize success callback and again from onActivityResult after the user's
     * consent.
     */
    fun onDriveAuthorization(result: AuthorizationResult) {
        // The first time, Google asks the user for consent; its answer comes back in onActivityResult.
        val consent = result.pendingIntent
        if (result.hasResolution() && consent != null) {
            return startIntentSenderForResult(consent.intentSender, REQUEST_DRIVE_AUTHORIZATION, null, 0, 0, 0)
        }
        // A result with neither a consent intent nor a token counts as a failure.
        val token = result.accessToken ?: return run { driveStatus.text = "Google 인증에 실패했습니다." }
        // The password and the job flag are read on the main thread before the worker starts, so
        // later edits do not affect a job already running.
        val password = drivePassword.text.toString()
        val backup = driveBackup
        inBackground(driveStatus) {
            val drive = GoogleDriveBackupClient(token)
            if (backup) {
                // The entire history list is encrypted with the password before upload.
                drive.upload(BackupCodec.encrypt(HistoryStore(this).use { it.list() }, password))
                "Drive에 백업했습니다."
            } else {
                // A missing backup throws with a message that inBackground shows in driveStatus.
                val messages = BackupCodec.decrypt(drive.download() ?: error("Drive에 백업이 없습니다."), password)
                HistoryStore(this).use { it.merge(messages) }
                // The history views can only be rebuilt on the UI thread, so the refresh is posted
                // there after the merge.
                runOnUiThread(::renderFilteredHistory)
                "${messages.size}개 기록을 복원했습니다."
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Drive consent result is handled here.
        if (requestCode != REQUEST_DRIVE_AUTHORIZATION) return
        // getAuthorizationResultFromIntent throws when consent is refused or fails; that exception
        // and any from onDriveAuthorization become the failure status.
        runCatching { onDriveAuthorization(Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data)) }
            .onFailure { driveStatus.text = "Google 인증에 실패했습니다." }
    }

    /**
     * Runs on a worker thread through inBackground and collects identity, pairing, background,
     * permission and crash data into UnifiedDiagnosticReport.
     */
    private fun diagnosticReport(): String {
        val identity = DeviceIdentityStore(this)
        val yes = { value: Boolean -> if (value) "예" else "아니오" }
        // A null or non-positive time prints as no record; other values are formatted in the
        // device time zone, with Locale.ROOT for the digits.
        val time = { millis: Long? ->
            millis?.takeIf { it > 0 }?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(it)) } ?: "기록 없음"
        }
        val pairing = RelayPairingStateStore(this)
        val migration = MutualPairingMigrationStore(this)
        // Only peers in the TRUSTED state are reported.
        val peers = TrustedDeviceRepository(AndroidPairingStorage(this)).allDevices().filter { it.state == TrustState.TRUSTED }.map {
            // Only a complete pairing status is stored, so an unpaired peer's parts are unknown.
            val paired = pairing.isPaired(it.deviceId).takeIf { paired -> paired }
            UnifiedDiagnosticReport.Peer(it.fingerprint, paired, paired, paired, migration.state(it.deviceId) ?: "기록 없음")
        }
        val background = BackgroundDeliveryDiagnostics.snapshot(this).run {
            UnifiedDiagnosticReport.Background(
                smsReceiverRegistered, rcsNotificationAccess, rcsListenerConnected, time(lastRcsReceivedAtMillis),
                time(lastForwardingAtMillis), pendingForwardingJobs, retryingForwardingJobs, pushPendingJobs, pushProcessingJobs,
                smsPendingJobs, smsSendingJobs, smsUnknownJobs, smsSentJobs, smsFailedJobs, smsWorkSummary,
                oldestIncompleteAgeMillis?.let { "${it / 60_000}분" } ?: "기록 없음", mmsObserver, lastWorkerFailureCode, batteryOptimization,
            )
        }
        val exit = ApplicationExitDiagnostics.snapshot(this).run {
            UnifiedDiagnosticReport.ProcessExit(yes(supported), reason, time(timestampMillis), importance, status, exceptionType, codeLocation, yes(traceAvailable))
        }
        return UnifiedDiagnosticReport.build(
            generatedAt = time(System.currentTimeMillis()),
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown",
            platform = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            identityVersion = identity.registrationVersionLabel(),
            deviceAuthPrivateKey = yes(identity.hasDeviceAuthPrivateKey()),
            relayDeviceAuthPublicKey = "확인 불가",
            relayRegistered = yes(identity.isRelayRegistered()),
            peers = peers,
            lastSyncError = ConnectionDiagnosticStore.lastSyncErrorCode(this) ?: "없음",
            lastPushError = ConnectionDiagnosticStore.lastPushErrorCode(this) ?: "없음",
            events = RelayDiagnosticStore.recent(this) + MessageReceiveDiagnosticStore.recent(this),
            background = background,
            smsPermission = SmsPermissionDiagnostics.snapshot(this).run {
                UnifiedDiagnosticReport.SmsPermission(runtimeGranted, hardRestricted, appOps, installSource, restrictedAllowlist)
            },
            processExit = exit,
            uncaughtException = UncaughtExceptionDiagnostics.latest(this)?.let {
                UnifiedDiagnosticReport.UncaughtException(time(it.timestampMillis), it.exceptionType, it.codeLocation)
            },
        )
    }

    /** Runs [work] off the main thread and shows its answer, or its error, in [status]. */
    private fun inBackground(status: TextView, work: () -> String) {
        // The placeholder is set at once on the calling thread, before the work starts.
        status.text = "처리 중…"
        // Each call starts a new thread, so two quick presses run twice, and whichever finishes
        // last sets the status line.
        thread {
            // A failure shows its message, or a generic error text when the message is null.
            val answer = runCatching(work).getOrElse { it.message ?: "오류가 났습니다." }
            runOnUiThread { status.text = answer }
        }
    }

    private fun copy(label: String, text: String) =
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(label, text))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Returns the view it was given, so a widget can be created, placed and assigned in one
     * expression.
     */
    private fun <T : View> add(view: T): T = view.also(content::addView)

    private fun section(title: String) = add(TextView(this).apply { text = title; textSize = 18f; setPadding(0, 32, 0, 8) })

    private fun text() = add(TextView(this))

    private fun field(hint: String) = add(EditText(this).apply { this.hint = hint })

    /**
     * Returns the button, which lets onCreate keep resumeButton so renderState can hide it.
     */
    private fun button(label: String, action: () -> Unit) = add(Button(this).apply {
        text = label
        tag = label
        setOnClickListener { action() }
    })

    private companion object {
        // Shared by several permission requests whose results only trigger a re-render.
        const val REQUEST_PERMISSIONS = 1
        const val REQUEST_SEND_SMS = 2
        const val REQUEST_DRIVE_AUTHORIZATION = 3
        const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file"
    }
}
