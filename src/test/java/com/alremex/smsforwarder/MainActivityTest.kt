/*
 * Drives MainActivity under Robolectric through its buttons and fields, then checks the stores,
 * WorkManager, dialogs and clipboard it changes. Google sign-in is replaced by a shadow. Drive is
 * served by GoogleDriveStandIn, whose URL reaches the app through a system property, and TestEnv
 * supplies the relay. Screens that finish work in the background are read through answer, which
 * keeps the main looper running until a status view shows a result.
 */
package com.alremex.smsforwarder

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.work.WorkManager
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.identity.DeviceIdentityStore
import com.alremex.smsforwarder.pairing.AndroidPairingStorage
import com.alremex.smsforwarder.pairing.PairingPayloadCodec
import com.alremex.smsforwarder.pairing.TrustedDeviceRepository
import com.alremex.smsforwarder.sms.MessageReceiveDiagnosticStore
import com.alremex.smsforwarder.sms.NotificationSourceAllowlistStore
import com.alremex.smsforwarder.sms.SmsAutomationGuard
import com.alremex.smsforwarder.sms.SmsForwardingWorker
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.GoogleDriveStandIn
import stubs.GoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GoogleSignInStandIn::class])
class MainActivityTest {
    private lateinit var app: Application

    @Before fun setUp() { app = TestEnv.start() }

    @After fun tearDown() {
        // The Drive URL is cleared so it cannot leak into tests that run after this one.
        System.clearProperty("alremex.drive.url")
        TestEnv.stop()
    }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Buttons are tagged with their visible label, so changing a label's text breaks this lookup.
     */
    private fun MainActivity.click(label: String) = window.decorView.findViewWithTag<Button>(label).performClick()

    /**
     * Button is a TextView too, so buttons in the history list are filtered out, leaving only the
     * entry texts.
     */
    private fun MainActivity.texts(): List<String> = (0 until historyList.childCount)
        .mapNotNull { (historyList.getChildAt(it) as? TextView)?.takeIf { view -> view !is Button }?.text?.toString() }

    /**
     * The !! make the test fail when nothing was copied.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Clicks [label] and waits for the background answer in [status]. */
    private fun MainActivity.answer(label: String, status: TextView): String {
        // Cleared first so an earlier answer is not mistaken for this one.
        status.text = ""
        click(label)
        // Up to 2000 rounds of about 10 ms, roughly 20 s. Each round idles the main looper so
        // posted results land, and the busy text is skipped.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            status.text.toString().let { if (it.isNotEmpty() && it != "처리 중…") return it }
            Thread.sleep(10)
        }
        error("no answer in ${status.text}")
    }

    @Test
    fun permissionButtonsRequestAndSendSmsResultIsRecorded() {
        val screen = launch().get()
        assertEquals(Color.rgb(245, 247, 251), screen.window.statusBarColor)
        screen.click("SMS 수신 권한")
        assertTrue(Manifest.permission.RECEIVE_SMS in shadowOf(screen).lastRequestedPermission.requestedPermissions)
        screen.click("SMS 발송 권한")
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), request.requestedPermissions.toList())
        // A cancelled request (empty results) is no denial: nothing is recorded and no settings open.
        shadowOf(screen).clearNextStartedActivities()
        // Empty permission and result arrays are what a cancelled request delivers.
        screen.onRequestPermissionsResult(request.requestCode, emptyArray(), IntArray(0))
        assertFalse(MessageReceiveDiagnosticStore.recent(app).any { "SEND_SMS_PERMISSION_RESULT" in it })
        assertNull(shadowOf(screen).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The permission is granted before the result arrives, so the screen reads it as allowed.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("SEND_SMS=허용" in screen.permissionState.text)
        assertTrue(MessageReceiveDiagnosticStore.recent(app).any { "SEND_SMS_PERMISSION_RESULT" in it && "granted=true" in it })
        screen.click("알림 접근 설정")
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun allowListIsOrderedSearchedAndSaved() {
        // Two launcher apps are registered. The list must put the messaging app first even though
        // it was added second.
        listOf("com.example.chat", "com.google.android.apps.messaging").forEach { pkg ->
            val component = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val screen = launch().get()
        assertEquals(listOf("com.google.android.apps.messaging", "com.example.chat"), (0 until screen.appList.childCount).map { screen.appList.getChildAt(it).tag })
        screen.appSearch.setText("example")
        (screen.appList.getChildAt(0) as CheckBox).apply { assertEquals(1, screen.appList.childCount) }.performClick()
        assertEquals(setOf("com.example.chat"), NotificationSourceAllowlistStore.allowedPackages(app))
        // This switch turns the notification source feature off.
        screen.appFeature.performClick()
        assertFalse(NotificationSourceAllowlistStore.isFeatureEnabled(app))
    }

    @Test
    fun resumeButtonShowsOnlyWhilePaused() {
        // Twenty-one inspections, each to a new number, leave the guard paused before the screen
        // opens.
        repeat(21) { SmsAutomationGuard.inspect(app, "15880000", "0101234${1000 + it}", "rule", "body $it") }
        val screen = launch().get()
        assertTrue(screen.resumeButton.isShown)
        screen.resumeButton.performClick()
        assertFalse(SmsAutomationGuard.isPaused(app))
        assertFalse(screen.resumeButton.isShown)
    }

    @Test
    fun historyIsFilteredNewestThreeShownAndTapExpands() {
        HistoryStore(app).use { store ->
            (1..4).forEach { store.add("peer", "Bank", "code $it\nsecond line", it.toLong()) }
            store.add("peer", "Mom", "dinner at bank street", 5L)
        }
        val screen = launch().get()
        assertEquals(3, screen.texts().size)
        // The filter ignores case, so "mom" finds "Mom". Each row shows sender, status, then the
        // first line of the body.
        screen.historyFilter.setText("mom")
        assertEquals(listOf("Mom · PENDING\ndinner at bank street"), screen.texts())
        // Four entries contain "code", and the list still shows three.
        screen.historyFilter.setText("code")
        assertEquals(3, screen.texts().size)
        // Tapping a row expands it to the full text, including the second line.
        screen.historyList.getChildAt(0).performClick()
        assertTrue(screen.texts()[0].endsWith("second line"))
    }

    @Test
    fun smsResendFromHistoryIsQueued() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val id = java.util.UUID.randomUUID().toString()
        HistoryStore(app).use { it.add("peer", "Bank", "code 42", 1L, messageId = id) }
        val screen = launch().get()
        // Expanding the entry shows its resend button as child 1.
        screen.historyList.getChildAt(0).performClick()
        // The dashes are dropped when the job is created, as the phone number check below shows.
        screen.resendNumber.setText("010-1234-5678")
        (screen.historyList.getChildAt(1) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val job = SmsForwardingJobRepository(app).getJobsForHistory(id).single()
        assertEquals("01012345678", job.phoneNumber)
        // Exactly one unique work exists under the job's name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SmsForwardingWorker.uniqueWorkName(job.jobId)).get().size)
        assertTrue(screen.texts()[0].startsWith("Bank · SMS"))
    }

    @Test
    fun pairingQrAndCopiedCodeCarryThisDevice() {
        val screen = launch().get()
        val identity = DeviceIdentityStore(app).getOrCreate()
        screen.click("연결 QR 만들기")
        val bitmap: Bitmap = (screen.pairingQr.drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels feed zxing's luminance source.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Read as the pure code it is: zxing's finder-pattern detector misses about one
        // in twenty of these dense synthetic images, so a full scan would fail the test by chance.
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val scanned = QRCodeReader().decode(source, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        // The scanned payload must carry this device's id.
        assertEquals(identity.deviceId, PairingPayloadCodec.parse(scanned).deviceId)
        assertTrue(PairingPayloadCodec.fingerprint(identity.publicKey) in screen.pairingInfo.text)
        screen.click("연결 코드 복사")
        val copied = clipboard()
        assertEquals(identity.deviceId, PairingPayloadCodec.parse(copied).deviceId)
    }

    @Test
    fun peerCodeIsReviewedByFingerprintAndApprovedWithSas() {
        val relay = TestEnv.startRelay()
        // A registered peer on the test relay supplies the pairing code.
        val peer = RelayPeer(relay.url).apply { register() }
        val screen = launch().get()
        screen.peerCode.setText(peer.mutualPayload())
        screen.click("코드 확인")
        assertTrue(PairingPayloadCodec.fingerprint(peer.publicKey) in screen.pairingStatus.text)
        // Approval completes in the background and reports a six-digit SAS.
        assertTrue(Regex("SAS\\): [0-9]{6}\n").containsMatchIn(screen.answer("연결 승인", screen.pairingStatus)))
        // The peer sees the mutual pairing addressed to this device's id.
        val invitation = peer.api("GET", "/api/devices/mutual-pairings").getJSONArray("pairings").getJSONObject(0)
        assertEquals(DeviceIdentityStore(app).deviceId, invitation.getString("peerDeviceId"))
        // Exactly one trusted entry exists for the peer, with no duplicate.
        assertEquals(1, TrustedDeviceRepository(AndroidPairingStorage(app)).allDevices().count { it.deviceId == peer.deviceId })
    }

    @Test
    fun driveBackupIsStoredAndRestoredIntoEmptyHistory() {
        GoogleDriveStandIn(GoogleSignInStandIn.TOKEN).use { drive ->
            System.setProperty("alremex.drive.url", drive.url)
            HistoryStore(app).use { it.add(java.util.UUID.randomUUID().toString(), "Bank", "code 7", 1L) }
            val screen = launch().get()
            // A restore before any backup reports that Drive has none.
            assertEquals("Drive에 백업이 없습니다.", screen.answer("Drive에서 복원", screen.driveStatus))
            screen.drivePassword.setText("short")
            // "short" is under the 12-character minimum, so the backup is refused.
            assertEquals("복구 비밀번호는 12자 이상이어야 합니다.", screen.answer("Drive에 백업", screen.driveStatus))
            screen.drivePassword.setText("correct horse battery")
            assertEquals("Drive에 백업했습니다.", screen.answer("Drive에 백업", screen.driveStatus))
            // The second backup replaces the first file (PATCH) rather than adding one.
            assertEquals("Drive에 백업했습니다.", screen.answer("Drive에 백업", screen.driveStatus))
            // History is emptied so the restore goes into an empty history.
            HistoryStore(app).use { store -> store.list().forEach { store.delete(it.messageId) } }
            // Redraw by hand, since deleting from the store does not refresh the list.
            screen.renderFilteredHistory()
            assertEquals(emptyList<String>(), screen.texts())
            screen.drivePassword.setText("wrong horse battery")
            // A wrong password fails the restore with the combined message for a wrong password or
            // a damaged file.
            assertEquals("비밀번호가 틀렸거나 백업 파일이 손상되었습니다.", screen.answer("Drive에서 복원", screen.driveStatus))
            screen.drivePassword.setText("correct horse battery")
            // The correct password restores the single entry.
            assertEquals("1개 기록을 복원했습니다.", screen.answer("Drive에서 복원", screen.driveStatus))
            assertEquals(listOf("Bank · PENDING\ncode 7"), screen.texts())
        }
    }

    @Test
    fun diagnosticReportIsShownAndCopied() {
        // The seeded event must appear in the combined report.
        MessageReceiveDiagnosticStore.record(app, "SMS_RECEIVED")
        val screen = launch().get()
        val report = screen.answer("통합 진단 보고서", screen.diagnostics)
        assertTrue(report.startsWith("ALREMEX 통합 진단"))
        assertTrue("SMS_RECEIVED" in report && "Identity 등록 버전=" in report && "SEND_SMS 상태" in report)
        // Building the report also copies it to the clipboard.
        assertEquals(report, clipboard())
        screen.click("수신 진단 복사")
        // SEND_SMS is never granted in this test, so the receive report lists it as denied.
        assertTrue(clipboard().startsWith("메시지 수신 진단") && "SEND_SMS_RUNTIME_DENIED" in clipboard())
    }

    @Test
    fun webPageOpensAndChatNotificationFetchesNow() {
        val controller = launch()
        val works = { name: String -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().size }
        // Launch schedules the periodic chat fetch but no immediate one.
        assertEquals(1, works("chat-receive-periodic"))
        assertEquals(0, works("chat-receive-now"))
        // An intent carrying chatDeviceId enqueues one immediate chat fetch.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("chatDeviceId", "peer"))
        assertEquals(1, works("chat-receive-now"))
        controller.get().click("웹 화면 열기")
        assertEquals(WebViewActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
