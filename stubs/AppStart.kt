// The start: stands in for the phone that hosts the app (Android here is Robolectric). It does the
// host's part and no more: installs the Keystore stand-in, runs the relay stand-in on this machine
// and points the app's relay setting (`alremex.relay.url`) at it, launches the activity that the
// manifest names for the launcher intent, prints the texts on the screen, saves a screenshot to
// target/start-screen.png, opens the web page's activity from the screen's button and prints the
// reply of getAgentStatus through the AlremexNative object that activity registered on its WebView.
// Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.alremex.smsforwarder.bridge.NativeBridge
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val relay = RelayServer().start()
        System.setProperty("alremex.relay.url", relay.url)
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
            val screen = launch(launch)
            println("== ${screen.javaClass.simpleName}")
            views(screen.window.decorView).filterIsInstance<TextView>()
                .mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }
                .forEach { println(it) }
            screenshot(screen.window.decorView, File("target/start-screen.png"))
            println("== screenshot: target/start-screen.png")

            val webButton = views(screen.window.decorView).filterIsInstance<Button>()
                .first { it.text.toString() == "웹 화면 열기" }
            webButton.performClick()
            val web = launch(checkNotNull(shadowOf(screen).nextStartedActivity))
            val webView = views(web.window.decorView).filterIsInstance<WebView>().single()
            val bridge = shadowOf(webView).getJavascriptInterface("AlremexNative") as NativeBridge
            println("== ${web.javaClass.simpleName}: ${shadowOf(webView).lastLoadedUrl}")
            println("getAgentStatus: ${bridge.getAgentStatus()}")
        } finally {
            relay.stop()
            AndroidKeyStoreStandIn.uninstall()
        }
    }

    /** Starts the activity an intent names, as the system would, and brings it to the screen. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        // Needs an explicit component and builds that activity directly; the system would also
        // resolve an implicit intent and apply its flags and tasks.
        val type = Class.forName(checkNotNull(intent.component).className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
            ?: emptyList())

    private fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
