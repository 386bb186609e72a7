package com.alremex.smsforwarder

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import android.content.Context
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStandIn
import stubs.RelayServer

/** Per-test host setup: a fresh Keystore stand-in and a WorkManager of this test's own. */
object TestEnv {
    /**
     * Runs every task on the calling thread, so enqueued work runs inside the test's own call
     * rather than on a background pool.
     */
    private val direct = Executor { it.run() }
    private var relay: RelayServer? = null

    fun start(): Application {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        // createTestWorkManager (in-memory database, greedy scheduler) is hidden from Kotlin callers.
        val create = Class.forName("androidx.work.impl.WorkManagerImplExtKt").getMethod(
            "createTestWorkManager", Context::class.java, Configuration::class.java, TaskExecutor::class.java,
        )
        // The top-level Kotlin function is static on its file class, so invoke takes a null
        // receiver. setDelegate then makes this instance the process-wide WorkManager that app
        // code gets back.
        WorkManagerImpl.setDelegate(create.invoke(null, app, configuration, WorkManagerTaskExecutor(direct)) as WorkManagerImpl)
        // Work that needs a connection waits for a validated network, which Robolectric's default one is not.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        return app
    }

    /** Starts the relay stand-in and points the app's relay setting at it, until [stop]. */
    fun startRelay(): RelayServer = RelayServer().start().also {
        relay = it
        // Set only after the server has started, so its URL is known; stop() clears the property.
        System.setProperty("alremex.relay.url", it.url)
    }

    fun stop() {
        // Callbacks that finished work posted to the main looper run while this test's database is open.
        shadowOf(Looper.getMainLooper()).idle()
        relay?.stop()
        relay = null
        System.clearProperty("alremex.relay.url")
        // Uninstalled last, after the flushed callbacks have run.
        AndroidKeyStoreStandIn.uninstall()
    }

    /** Lets queued and delayed work run, advancing the main looper's clock by [millis]. */
    fun runWork(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // For runWork(5000): first run what is already due, then advance the clock 5 s, running
        // tasks as they fall due, then run whatever those tasks posted.
        looper.idle()
        if (millis > 0) looper.idleFor(millis, TimeUnit.MILLISECONDS)
        looper.idle()
    }
}
